/*
 * Spring Data repository for approved computers, with a derived lookup by client id that is empty
 * when none matches.
 */
package bg.market.user.repository;

import bg.market.user.domain.ApprovedClient;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApprovedClientRepository extends JpaRepository<ApprovedClient, UUID> {

    Optional<ApprovedClient> findByClientId(String clientId);
}
