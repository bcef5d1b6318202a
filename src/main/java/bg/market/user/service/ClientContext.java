package bg.market.user.service;

/**
 * Откъде идва входът.
 *
 * @param local     дали е на самата каса
 * @param address   адресът на компютъра
 * @param browser   дали идва от браузър
 * @param userAgent какво казва клиентът за себе си
 */
public record ClientContext(boolean local, String address, boolean browser, String userAgent) {

    /** Вход на самата каса. */
    public static final ClientContext LOCAL = new ClientContext(true, null, false, null);
}
