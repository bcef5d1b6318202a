package bg.market.user.dto;

import bg.market.user.domain.UserRole;

/**
 * Един потребител за падащия списък на екрана за вход.
 *
 * <p>{@code passwordLength} е ДЪЛЖИНАТА на паролата на потребителя, а не
 * самата парола.
 */
public record LoginUserResponse(
        String username,
        String fullName,
        UserRole role,
        Integer passwordLength) {
}
