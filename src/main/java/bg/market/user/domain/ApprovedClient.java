package bg.market.user.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Компютър, одобрен от управителя да влиза отвън.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApprovedClient {

    @Id
    @GeneratedValue
    private UUID id;

    /** Идентификаторът на компютъра: канонично UUID с малки букви. */
    @Column(unique = true)
    private String clientId;

    private String name;

    private Instant approvedAt;

    private String approvedBy;

    private Instant revokedAt;

    /** Дали одобрението е в сила, т.е. не е оттеглено. */
    public boolean active() {
        return revokedAt == null;
    }
}
