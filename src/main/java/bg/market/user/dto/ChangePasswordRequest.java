package bg.market.user.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Тялото на смяна/задаване на парола.
 */
public record ChangePasswordRequest(
        @NotBlank @Size(min = 6, max = 72, message = "Паролата е от 6 до 72 знака") String newPassword) {
}
