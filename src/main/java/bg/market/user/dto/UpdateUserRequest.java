package bg.market.user.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** Промяна на данните на служител. */
public record UpdateUserRequest(
        @NotBlank String fullName,
        String role,
        boolean active,
        /** Допълнителни разрешения над тези на ролята. */
        String permissions,
        /** Кодът на оператора (до 4 знака). */
        @Size(max = 4, message = "Кодът на оператора е до 4 знака") String operatorCode) {

    /** Без код на оператора. */
    public UpdateUserRequest(String fullName, String role, boolean active, String permissions) {
        this(fullName, role, active, permissions, null);
    }
}
