package bg.market.user.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Памет за подаваните от непознати компютри молби да влязат.
 * Държи се само в паметта и се чисти сама, когато молбите изтекат;
 * след рестарт не остава нищо.
 */
@Component
public class ClientApprovals {

    public enum Status { WAITING, APPROVED, REJECTED }

    /**
     * Expiry bounds. Example: filed 10:00 and last asked 10:20 gives 10:22; last asked 10:05 still
     * lasts until 10:15; asking until 10:59 is capped at 11:00.
     */
    static final Duration LEAST = Duration.ofMinutes(15);
    static final Duration MOST = Duration.ofMinutes(60);
    static final Duration AFTER_LAST_ASK = Duration.ofMinutes(2);
    /**
     * Counts only WAITING requests. Rejected ones stay in the map until they expire but do not
     * take a slot.
     */
    static final int MAX_WAITING = 10;

    private final Clock clock;

    @Autowired
    public ClientApprovals() {
        this(Clock.systemUTC());
    }

    ClientApprovals(Clock clock) {
        this.clock = clock;
    }

    /** Молба от непознат компютър. */
    public static final class Request {
        final UUID id = UUID.randomUUID();
        final String clientId;
        final String name;
        final String address;
        final String person;
        final Instant created;
        /**
         * These fields change under the instance lock, but status() and expires() read them
         * without it, so they are volatile.
         */
        volatile Instant lastAsked;
        volatile Status status = Status.WAITING;
        volatile String decidedBy;

        Request(String clientId, String name, String address, String person, Instant now) {
            this.clientId = clientId;
            this.name = name;
            this.address = address;
            this.person = person;
            this.created = now;
            this.lastAsked = now;
        }

        public UUID id() { return id; }
        public String clientId() { return clientId; }
        public String name() { return name; }
        public String address() { return address; }
        public String person() { return person; }
        public Instant created() { return created; }
        public Status status() { return status; }

        /**
         * Кога молбата сама си отива: AFTER_LAST_ASK след последното питане,
         * но не по-рано от LEAST и не по-късно от MOST след подаването.
         */
        Instant expires() {
            Instant byAsking = lastAsked.plus(AFTER_LAST_ASK);
            Instant least = created.plus(LEAST);
            Instant most = created.plus(MOST);
            Instant latest = byAsking.isAfter(least) ? byAsking : least;
            return latest.isAfter(most) ? most : latest;
        }
    }

    /** id на компютъра → молба. По една молба на компютър. */
    private final Map<String, Request> requests = new LinkedHashMap<>();

    /**
     * Must be called with the instance lock held; the LinkedHashMap itself is not thread-safe. A
     * request whose expiry equals now counts as expired.
     */
    private void dropExpired(Instant now) {
        requests.values().removeIf(r -> !now.isBefore(r.expires()));
    }

    /**
     * Кандидатстване. Връща съществуващата молба (и освежава чакането ѝ)
     * или нова; хвърля ClientRefusedException, ако вече чакат твърде много.
     */
    synchronized Request ask(String clientId, String name, String address, String person) {
        Instant now = clock.instant();
        dropExpired(now);
        Request r = requests.get(clientId);
        // Any existing request is returned, a rejected one included. The same client keeps getting
        // REJECTED until the request expires. Name, address and person from the first ask are
        // kept.
        if (r != null) {
            r.lastAsked = now;
            return r;
        }
        long waiting = requests.values().stream().filter(x -> x.status == Status.WAITING).count();
        if (waiting >= MAX_WAITING) {
            throw new ClientRefusedException(429,
                    "CLIENT_TOO_MANY",
                    "Твърде много компютри чакат одобрение. Опитайте пак след малко.");
        }
        r = new Request(clientId, name, address, person, now);
        requests.put(clientId, r);
        return r;
    }

    /** Молбите, чакащи одобрение, по-старите отгоре. */
    public synchronized List<Request> waiting() {
        dropExpired(clock.instant());
        return requests.values().stream()
                .filter(r -> r.status == Status.WAITING)
                .sorted(Comparator.comparing(r -> r.created))
                .toList();
    }

    /** Решаване на молба. Връща я или null (няма я или вече е решена/изтекла). */
    synchronized Request decide(UUID id, boolean approve, String by) {
        dropExpired(clock.instant());
        // The map is keyed by client id, not request id, so finding a request by its id means
        // scanning every entry.
        Request r = requests.values().stream()
                .filter(x -> x.id.equals(id) && x.status == Status.WAITING)
                .findFirst().orElse(null);
        if (r == null) {
            return null;
        }
        r.status = approve ? Status.APPROVED : Status.REJECTED;
        r.decidedBy = by;
        if (approve) {
            // Only approved requests leave memory here. A rejected one stays so that asking again
            // keeps being refused until it expires.
            requests.remove(r.clientId); // одобреният влиза в ApprovedClient
        }
        return r;
    }

    Instant expires(Request r) {
        return r.expires();
    }
}
