package bg.market.user.dto;

import java.time.Instant;
import java.util.UUID;

/** Ред от журнала за влизания, даден навън. */
public record LoginAttemptResponse(
        UUID id,
        String username,
        boolean succeeded,
        Instant attemptedAt,
        /** Причината (виж {@code LoginAttempt#reason}). */
        String reason) {
}
