/*
 * Spring Data repository for staff users; findByUsername is the lookup login uses, empty for
 * unknown names.
 */
package bg.market.user.repository;

import bg.market.user.domain.User;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Хранилище за служителите.
 */
public interface UserRepository extends JpaRepository<User, UUID> {

    Optional<User> findByUsername(String username);
}
