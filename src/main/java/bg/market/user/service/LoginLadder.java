package bg.market.user.service;

import bg.market.user.domain.LoginAttempt;
import bg.market.user.domain.User;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Стълбата на заключване при грешни пароли. Третата поредна грешка заключва
 * за 1 мин; всяка следваща грешка след това качва стъпка:
 * 1 мин, 5 мин, 15 мин, 1 ч, 1 д, 5 д, 15 д, 30 д, 5 месеца.
 * Отвъд — година напред.
 */
final class LoginLadder {

    /** На коя поредна грешка идва първото заключване. */
    static final int FREE_FAILURES = 3;

    /** Часовата зона на касата. */
    static final ZoneId SHOP = ZoneId.of("Europe/Sofia");

    private LoginLadder() {
    }

    /**
     * Резултатът от грешен опит. lockedUntil е краят на заключването;
     * null означава, че потребителят още не е заключен.
     */
    record Outcome(Instant lockedUntil, int attemptsLeft) {
        boolean locked() {
            return lockedUntil != null;
        }
    }

    /** Заключен ли е потребителят в този момент. */
    static boolean locked(User user, Instant now) {
        // At the exact lockedUntil instant the user counts as unlocked.
        return user.getLockedUntil() != null && now.isBefore(user.getLockedUntil());
    }

    /** Отбелязва грешна парола и при нужда заключва. */
    static Outcome wrong(User user, Instant now) {
        int failed = (user.getFailedAttempts() == null ? 0 : user.getFailedAttempts()) + 1;
        user.setFailedAttempts(failed);
        int step = user.getLockStep() == null ? 0 : user.getLockStep();
        // Example: the first and second wrongs leave 2 and 1 attempts, and the third locks for 1
        // min. Once step is above zero, every wrong raises it, whatever failedAttempts says.
        if (step == 0 && failed < FREE_FAILURES) {
            return new Outcome(null, FREE_FAILURES - failed);
        }
        // Above step 9 the step keeps rising, but every lock lasts the default year.
        step++;
        Instant until = until(step, now);
        user.setLockStep(step);
        user.setLockedUntil(until);
        return new Outcome(until, 0);
    }

    /**
     * Успешен вход: нулира броячите. Връща true, ако е имало какво да се
     * нулира.
     */
    static boolean signedIn(User user) {
        // The result tells the caller whether the user changed and needs saving.
        boolean changed = user.getFailedAttempts() != null
                || user.getLockStep() != null
                || user.getLockedUntil() != null;
        user.setFailedAttempts(null);
        user.setLockStep(null);
        user.setLockedUntil(null);
        return changed;
    }

    static Instant until(int step, Instant now) {
        return switch (step) {
            case 1 -> now.plus(Duration.ofMinutes(1));
            case 2 -> now.plus(Duration.ofMinutes(5));
            case 3 -> now.plus(Duration.ofMinutes(15));
            case 4 -> now.plus(Duration.ofHours(1));
            case 5 -> now.plus(Duration.ofDays(1));
            case 6 -> now.plus(Duration.ofDays(5));
            case 7 -> now.plus(Duration.ofDays(15));
            case 8 -> now.plus(Duration.ofDays(30));
            // Months and years are added in the shop's zone, so real month lengths and DST shifts
            // apply; a Duration cannot add calendar months.
            case 9 -> now.atZone(SHOP).plusMonths(5).toInstant();
            default -> now.atZone(SHOP).plusYears(1).toInstant();
        };
    }

    /** Формат за показване на момент във времето на касата. */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(SHOP);

    static String when(Instant moment) {
        return moment == null ? "?" : WHEN.format(moment);
    }

    private static volatile String origin;

    /**
     * Откъде е дошъл записът: името на тази машина, до 60 знака, или „?“,
     * ако не може да се разбере. Изчислява се веднъж.
     */
    static String origin() {
        // Concurrent first calls may each look up the host; they store the same value, and the
        // last write wins.
        String known = origin;
        if (known == null) {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (IOException | RuntimeException e) {
                host = "?";
            }
            if (host.length() > 60) host = host.substring(0, 60);
            known = "каса " + host;
            origin = known;
        }
        return known;
    }

    /**
     * Запис за дневника, че заключването е изтекло. Времето е краят на
     * заключването.
     */
    static LoginAttempt ranOut(User user) {
        return LoginAttempt.builder()
                .username(user.getUsername())
                .succeeded(false)
                .attemptedAt(user.getLockedUntil())
                .reason("заключването изтече (стъпка " + user.getLockStep() + ")")
                .build();
    }

    /**
     * Оставащото време с думи: секунди до минута, минути до два часа,
     * часове до два дни, дни след това.
     */
    static String words(long seconds) {
        // Zero or negative input shows as 1 sec. Each larger unit is rounded up: 61 s gives 2 min,
        // 7200 s gives 2 h, and 172800 s gives 2 days.
        long left = Math.max(1, seconds);
        if (left < 60) {
            return "Заключено за " + left + " сек.";
        }
        long minutes = (left + 59) / 60;
        if (minutes < 120) {
            return "Заключено за " + minutes + " мин.";
        }
        long hours = (minutes + 59) / 60;
        if (hours < 48) {
            return "Заключено за " + hours + " ч.";
        }
        return "Заключено за " + ((hours + 23) / 24) + " дни.";
    }
}
