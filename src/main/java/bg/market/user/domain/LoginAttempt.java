package bg.market.user.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Ред от журнала за влизания.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginAttempt {

    @Id
    @GeneratedValue
    private UUID id;

    private String username;

    private boolean succeeded;

    /** Моментът на опита; без изрично време - моментът на записа. */
    @Column(nullable = false)
    private Instant attemptedAt;

    /** Защо опитът е отказан или какво е станало с акаунта. */
    private String reason;

    @PrePersist
    void attempted() {
        if (attemptedAt == null) {
            attemptedAt = Instant.now();
        }
    }
}
