package bg.market.user.dto;

import bg.market.user.domain.UserRole;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Заявка за нов служител.
 */
public record CreateUserRequest(
        @NotBlank String username,
        @NotBlank @Size(min = 6, max = 72, message = "Паролата е от 6 до 72 знака") String password,
        @NotBlank String fullName,
        @NotBlank String role,
        @Size(max = 4, message = "Кодът на оператора е до 4 знака") String operatorCode) {

    /** Сглобява заявка за нов служител, без код на оператор. */
    public CreateUserRequest(String username, String password, String fullName, UserRole role) {
        this(username, password, fullName, role, null);
    }

    public CreateUserRequest(String username, String password, String fullName,
                             UserRole role, String operatorCode) {
        this(username, password, fullName, role == null ? null : role.name(), operatorCode);
    }
}
