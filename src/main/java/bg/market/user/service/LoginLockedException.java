package bg.market.user.service;

import java.time.Instant;

/**
 * Хвърля се, когато входът е заключен. Носи края на заключването и
 * оставащите секунди; съобщението е оставащото време с думи.
 */
public class LoginLockedException extends IllegalStateException {

    private final Instant lockedUntil;
    private final long remainingSeconds;

    public LoginLockedException(Instant lockedUntil, long remainingSeconds) {
        // The message holds the rounded-up wording from words. The exact seconds are kept in the
        // field for callers that need them.
        super(LoginLadder.words(remainingSeconds));
        this.lockedUntil = lockedUntil;
        this.remainingSeconds = remainingSeconds;
    }

    public Instant lockedUntil() {
        return lockedUntil;
    }

    public long remainingSeconds() {
        return remainingSeconds;
    }
}
