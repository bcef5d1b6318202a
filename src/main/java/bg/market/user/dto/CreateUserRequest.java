/*
 * Validated request body for a new staff user; password length bounds and message come from
 * Passwords, and operatorCode may be null or at most four characters.
 */
package bg.market.user.dto;

import bg.market.user.domain.UserRole;
import bg.market.user.service.Passwords;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Заявка за нов служител.
 */
public record CreateUserRequest(
        @NotBlank String username,
        @NotBlank @Size(min = Passwords.MIN_LENGTH, max = Passwords.MAX_BYTES, message = Passwords.LENGTH_WORDS) String password,
        @NotBlank String fullName,
        @NotBlank String role,
        @Size(max = 4, message = "Кодът на оператора е до 4 знака") String operatorCode) {

    /** Сглобява заявка за нов служител, без код на оператор. */
    public CreateUserRequest(String username, String password, String fullName, UserRole role) {
        this(username, password, fullName, role, null);
    }

    public CreateUserRequest(String username, String password, String fullName,
                             UserRole role, String operatorCode) {
        // Stores the role as its enum constant name, so a null role becomes a null string that
        // @NotBlank rejects when the record is validated.
        this(username, password, fullName, role == null ? null : role.name(), operatorCode);
    }
}
