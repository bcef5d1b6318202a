package bg.market.user.dto;

import bg.market.user.domain.UserRole;

/**
 * Един потребител за падащия списък на екрана за вход.
 *
 * <p>{@code passwordLength} не се изпраща ({@code null}), за да не издава
 * дължината на паролата.
 */
public record LoginUserResponse(
        String username,
        String fullName,
        UserRole role,
        Integer passwordLength) {
}
