package bg.market.user.service;

/**
 * Отказан вход. attemptsLeft е колко опита остават до заключване, или null.
 */
public class LoginRefusedException extends IllegalArgumentException {

    private final Integer attemptsLeft;

    public LoginRefusedException(String message, Integer attemptsLeft) {
        super(message);
        // null means no attempt count applies, so callers must check before unboxing.
        this.attemptsLeft = attemptsLeft;
    }

    public Integer attemptsLeft() {
        return attemptsLeft;
    }
}
