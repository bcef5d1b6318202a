package bg.market.user.repository;

import bg.market.user.domain.LoginAttempt;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LoginAttemptRepository extends JpaRepository<LoginAttempt, UUID> {

    /** Опитите в полуотворения интервал [{@code from}, {@code to}), най-новите първо. */
    List<LoginAttempt> findByAttemptedAtGreaterThanEqualAndAttemptedAtLessThanOrderByAttemptedAtDesc(
            Instant from, Instant to);
}
