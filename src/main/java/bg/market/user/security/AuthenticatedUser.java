package bg.market.user.security;

import bg.market.user.domain.UserRole;

import java.util.UUID;

/**
 * Идентичността, сложена в {@link org.springframework.security.core.context.SecurityContext}
 * на всяка удостоверена заявка.
 *
 * @param managerPhone дали заявката идва от телефона на управител
 */
public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role, boolean managerPhone) {

    /** Без {@code managerPhone}. */
    public AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {
        this(userId, username, fullName, role, false);
    }

    public static final String MANAGER_PHONE = "manager-phone";
}
