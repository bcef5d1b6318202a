package bg.market.user.service;

/**
 * Компютърът не е пуснат: чака одобрение, отхвърлен е или опитва твърде често.
 */
public class ClientRefusedException extends RuntimeException {

    private final int status;
    private final String code;

    public ClientRefusedException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** HTTP статусът на отказа. */
    public int status() {
        return status;
    }

    /** Кодът на отказа, напр. {@code CLIENT_WAITING}. */
    public String code() {
        return code;
    }
}
