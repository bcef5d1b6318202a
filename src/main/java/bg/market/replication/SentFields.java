package bg.market.replication;

import java.util.Set;

/**
 * Кои полета е пратила заявката.
 */
public final class SentFields {

    private SentFields() {
    }

    /** Дали полето е пратено; {@code null} значи, че не е казано, и всяко поле се брои за пратено. */
    public static boolean sent(Set<String> sent, String field) {
        return sent == null || sent.contains(field);
    }
}
