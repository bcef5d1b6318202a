package bg.market.user.service;

import java.nio.charset.StandardCharsets;

/**
 * Правила за дължината на паролата: най-много 72 байта в UTF-8, така че
 * кирилицата заема по два байта на знак.
 */
public final class Passwords {

    /** Най-малка дължина на паролата. */
    public static final int MIN_LENGTH = 6;

    /** Най-много байтове в UTF-8. */
    public static final int MAX_BYTES = 72;

    /** Правилото за дължината с думи. */
    public static final String LENGTH_WORDS =
            "Паролата е от " + MIN_LENGTH + " до " + MAX_BYTES + " знака";

    private Passwords() {
    }

    /** Дали паролата е над MAX_BYTES байта в UTF-8. */
    static boolean tooLong(String password) {
        // The limit is in UTF-8 bytes, not chars: 36 Cyrillic letters make 72 bytes and pass,
        // while 37 are too long. A null password throws NullPointerException.
        return password.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES;
    }

    /** Връща паролата или хвърля, ако е твърде дълга. */
    static String checked(String password) {
        if (tooLong(password)) {
            // Only the upper limit is enforced here; MIN_LENGTH is not checked in this method.
            throw new IllegalArgumentException("Паролата е твърде дълга - до 72 латински знака (кирилицата заема двойно).");
        }
        return password;
    }
}
