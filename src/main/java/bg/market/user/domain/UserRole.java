package bg.market.user.domain;

/**
 * Ролите, които тази версия познава. STORE и DRIVER не са тук: те са
 * складовите (WMS) роли и се пазят в {@link User#getRole()} само като текст.
 */
public enum UserRole {
    ADMIN,
    MANAGER,
    CASHIER
}
