package bg.market.user.dto;

import bg.market.user.domain.UserRole;

import java.util.UUID;

/** Отговорът на успешен вход - token-ът и идентичността, с която се вхожда. */
public record LoginResponse(
        String token,
        long expiresInMinutes,
        UUID userId,
        String username,
        String fullName,
        UserRole role,
        /** {@code true}, когато админът ползва паролата по подразбиране. */
        boolean defaultPassword,
        /** Кодът на оператора на потребителя. */
        String operatorCode) {
}
