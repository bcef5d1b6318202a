package bg.market.user.dto;

import java.time.Instant;
import java.util.UUID;

/**
 * Потребител, както го вижда приложението -- изрично БЕЗ password hash.
 */
public record UserResponse(
        UUID id,
        String username,
        String fullName,
        String role,
        boolean active,
        /** Дали потребителят има снимка; самият образ идва отделно. */
        boolean hasPhoto,
        /** Допълнителни разрешения над тези на ролята. */
        String permissions,
        Instant createdAt,
        /** Кодът на оператора (до 4 знака). */
        String operatorCode,
        /** Дали кодът на оператора се ползва от повече от един потребител. */
        boolean operatorCodeShared,
        /** Докъде е заключен акаунтът -- или {@code null}, ако не е. */
        Instant lockedUntil) {
}
