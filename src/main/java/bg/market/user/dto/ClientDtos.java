/*
 * Holds two read-only view records for client computers: one for a pending access request with its
 * expiry and status, one for an approved computer with its approval and revocation times.
 */
package bg.market.user.dto;

import java.time.Instant;
import java.util.UUID;

public final class ClientDtos {

    private ClientDtos() {
    }

    public record ClientRequestView(
            UUID id,
            String name,
            String address,
            String person,
            Instant createdAt,
            Instant expiresAt,
            String status
    ) {
    }

    public record ApprovedClientView(
            UUID id,
            String name,
            Instant approvedAt,
            String approvedBy,
            Instant revokedAt
    ) {
    }
}
