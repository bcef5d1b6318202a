package bg.market.user.dto;

import bg.market.user.service.Passwords;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Тялото на смяна/задаване на парола.
 */
public record ChangePasswordRequest(
        @NotBlank @Size(min = Passwords.MIN_LENGTH, max = Passwords.MAX_BYTES, message = Passwords.LENGTH_WORDS) String newPassword) {
}
