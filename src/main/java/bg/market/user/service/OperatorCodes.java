package bg.market.user.service;

import bg.market.user.domain.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Кодове на операторите — до четири цифри или латински главни букви,
 * допълнени отпред с нули до четири знака.
 */
public final class OperatorCodes {

    private static final Pattern CODE = Pattern.compile("[A-Z0-9]{1,4}");

    private OperatorCodes() {
    }

    /**
     * Въведеното от касиера, сведено до четири знака: главни букви, водещи
     * нули. Празно, ако не е от 1 до 4 цифри или латински букви.
     */
    public static Optional<String> normalize(String typed) {
        if (typed == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps uppercasing independent of the default locale, such as the Turkish
        // dotted i.
        String code = typed.trim().toUpperCase(Locale.ROOT);
        if (!CODE.matcher(code).matches()) {
            return Optional.empty();
        }
        // Pads on the left to four chars: "7" becomes "0007" and "ab" becomes "00AB".
        return Optional.of("0".repeat(4 - code.length()) + code);
    }

    /**
     * Следващият свободен четирицифрен код: първо след най-големия числов
     * код до 9999, после първият свободен от 0001 нататък.
     */
    public static String next(Collection<User> users) {
        Set<String> taken = new HashSet<>();
        int highest = 0;
        for (User user : users) {
            String code = user.getOperatorCode();
            if (code == null) {
                continue;
            }
            taken.add(code);
            // Only all-digit codes raise highest, so "00AB" is counted as taken but never moves
            // the start point.
            if (code.chars().allMatch(Character::isDigit)) {
                highest = Math.max(highest, Integer.parseInt(code));
            }
        }
        // Example: taken 0001, 0002 and 0005 yield 0006. If 9999 is taken, the second loop returns
        // the first gap, here 0003.
        for (int n = highest + 1; n <= 9999; n++) {
            String code = String.format("%04d", n);
            if (!taken.contains(code)) {
                return code;
            }
        }
        for (int n = 1; n <= 9999; n++) {
            String code = String.format("%04d", n);
            if (!taken.contains(code)) {
                return code;
            }
        }
        // Reached only when every code from 0001 to 9999 is taken.
        throw new IllegalStateException("Няма свободен код на оператор.");
    }

    /** Друг потребител (не self), който вече държи този код. */
    public static Optional<User> holder(Collection<User> users, String code, UUID self) {
        // A null code never matches, not even users without a code.
        return users.stream()
                .filter(u -> code != null && code.equals(u.getOperatorCode()))
                .filter(u -> !Objects.equals(u.getId(), self))
                .findFirst();
    }

    /** Кодовете, които държи повече от един потребител. */
    public static Set<String> shared(Collection<User> users) {
        // Codes are compared exactly as stored, with no normalizing.
        Map<String, Integer> counts = new HashMap<>();
        users.forEach(u -> {
            if (u.getOperatorCode() != null) {
                counts.merge(u.getOperatorCode(), 1, Integer::sum);
            }
        });
        Set<String> shared = new HashSet<>();
        counts.forEach((code, n) -> {
            if (n > 1) {
                shared.add(code);
            }
        });
        return shared;
    }
}
