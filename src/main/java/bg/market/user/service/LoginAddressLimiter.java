package bg.market.user.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Брои грешните входове по адрес, а не само по име. Държи се само в
 * паметта: след рестарт броячът тръгва от нула.
 */
@Service
public class LoginAddressLimiter {

    /** Колко грешки от един адрес в прозореца спират входа. */
    static final int LIMIT = 5;

    /** Колко назад се помнят грешките. */
    static final Duration WINDOW = Duration.ofMinutes(10);

    /** Тавана на броя адреси в паметта; нови адреси над него не се броят. */
    private static final int MAX_ADDRESSES = 5000;

    private final Clock clock;

    private final Map<String, Deque<Instant>> wrongs = new HashMap<>();

    @Autowired
    public LoginAddressLimiter() {
        this(Clock.systemUTC());
    }

    LoginAddressLimiter(Clock clock) {
        this.clock = clock;
    }

    /** Стигнал ли е адресът лимита на грешки. */
    public synchronized boolean tooMany(String address) {
        forgetOld();
        Deque<Instant> own = wrongs.get(key(address));
        // Example: five wrongs within ten minutes return true; once the oldest ages out, four
        // remain and it returns false.
        return own != null && own.size() >= LIMIT;
    }

    /** Броим грешка по адрес. */
    public synchronized void wrong(String address) {
        forgetOld();
        // Once the map is full, wrongs from new addresses are neither stored nor counted, so
        // tooMany stays false for them. Addresses already tracked keep counting.
        if (wrongs.size() >= MAX_ADDRESSES && !wrongs.containsKey(key(address))) {
            return;
        }
        wrongs.computeIfAbsent(key(address), k -> new ArrayDeque<>()).addLast(clock.instant());
    }

    /** Успешен вход — грешките на адреса се забравят. */
    public synchronized void right(String address) {
        wrongs.remove(key(address));
    }

    private void forgetOld() {
        Instant cutoff = clock.instant().minus(WINDOW);
        wrongs.values().forEach(times -> {
            // Times are appended in clock order, so stale ones sit at the head. A time exactly
            // WINDOW old is dropped.
            while (!times.isEmpty() && !times.peekFirst().isAfter(cutoff)) {
                times.removeFirst();
            }
        });
        wrongs.values().removeIf(Collection::isEmpty);
    }

    private static String key(String address) {
        // Every call without an address shares one counter under the empty key.
        return (address == null) ? "" : address;
    }
}
