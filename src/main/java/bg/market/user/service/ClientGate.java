package bg.market.user.service;

import bg.market.user.domain.ApprovedClient;
import bg.market.user.dto.ClientDtos;
import bg.market.user.repository.ApprovedClientRepository;

import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Решава влиза ли този компютър.
 *
 * Ред:
 *   1. местен разговор — влиза винаги, без id и без молба;
 *   2. не е от браузър и няма id — пуска се, само се записва в дневника;
 *   3. от браузър без id — не влиза, чака одобрение;
 *   4. има id, познат и одобрен — влиза;
 *   5. има id, непознат — подава молба (или освежава старата) и чака;
 *      ако молбата е отхвърлена — отказ.
 */
@Service
public class ClientGate {

    private static final Logger log = LoggerFactory.getLogger(ClientGate.class);

    /** Формат на id-то: канонично UUID. */
    private static final Pattern CLIENT_ID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /** Съобщения при отказ. */
    static final String WAITING_MESSAGE =
            "Този компютър чака одобрение от CTRL36 Управител на тази каса.";
    static final String REJECTED_MESSAGE =
            "Управителят не одобри този компютър.";
    static final String UNKNOWN_NAME = "Компютър без име";

    private final ClientApprovals approvals;
    private final ApprovedClientRepository approved;
    private final Clock clock;

    @Autowired
    public ClientGate(ClientApprovals approvals, ApprovedClientRepository approved) {
        this(approvals, approved, Clock.systemUTC());
    }

    ClientGate(ClientApprovals approvals, ApprovedClientRepository approved, Clock clock) {
        this.approvals = approvals;
        this.approved = approved;
        this.clock = clock;
    }

    /**
     * Пуска ли този разговор. Връща нищо, ако пусне; хвърля
     * ClientRefusedException, ако трябва да изчака или е отхвърлен.
     */
    public void check(ClientContext from, String clientId, String clientName, String person) {
        if (from.local()) {
            return; // на касата — без id, без молба, без имена
        }
        // An id that is not a canonical UUID counts as no id at all. A malformed id from a
        // non-browser caller therefore passes at step 2.
        boolean withId = clientId != null && CLIENT_ID.matcher(clientId).matches();
        // Не от браузър и без id: пуска се, само се записва в дневника.
        if (!from.browser() && !withId) {
            log.info("Вход без идентификатор на клиент: {} ({})",
                    clip(from.userAgent(), 200), from.address());
            return;
        }
        // От браузър без id: не влиза, чака одобрение.
        if (!withId) {
            throw new ClientRefusedException(403,
                    "CLIENT_WAITING", WAITING_MESSAGE);
        }
        // Lowercased so that upper- and lower-case spellings of one UUID share the same approved
        // row and the same pending request.
        String id = clientId.toLowerCase();
        ApprovedClient known = approved.findByClientId(id).orElse(null);
        // A known but revoked client falls through and has to file a new request.
        if (known != null && known.active()) {
            return; // познат, одобрен — влиза
        }
        // непознат — подава молба или освежава старата
        ClientApprovals.Request r = approvals.ask(id, name(clientName), from.address(), person);
        if (r.status() == ClientApprovals.Status.REJECTED) {
            throw new ClientRefusedException(403,
                    "CLIENT_REJECTED", REJECTED_MESSAGE);
        }
        // Reached both for a fresh request and for a refreshed WAITING one. An approved request is
        // never found here, because decide removes it from memory.
        throw new ClientRefusedException(403,
                "CLIENT_WAITING", WAITING_MESSAGE);
    }

    /** Непознатите компютри, които чакат одобрение. */
    public List<ClientDtos.ClientRequestView> waiting() {
        return approvals.waiting().stream().map(this::view).toList();
    }

    /** Одобрява молба: непознатият вече е познат компютър. null = няма я. */
    public ClientDtos.ClientRequestView approve(UUID requestId, String by) {
        // The request leaves memory before the row is saved. If saving fails, the next check from
        // that client files a fresh request.
        ClientApprovals.Request r = approvals.decide(requestId, true, by);
        if (r == null) {
            return null;
        }
        // Reuses an existing row for this client id, such as a revoked one, so one client never
        // gets two rows.
        ApprovedClient row = approved.findByClientId(r.clientId())
                .orElseGet(() -> ApprovedClient.builder().clientId(r.clientId()).build());
        row.setName(r.name());
        row.setApprovedAt(clock.instant());
        row.setApprovedBy(clip(by, 255));
        row.setRevokedAt(null); // одобрението връща и оттеглен компютър
        approved.save(row);
        return view(r);
    }

    /** Отхвърля молба. null = няма я. */
    public ClientDtos.ClientRequestView reject(UUID requestId, String by) {
        ClientApprovals.Request r = approvals.decide(requestId, false, by);
        return r == null ? null : view(r);
    }

    /** Одобрените компютри — активните отгоре, после по име. */
    public List<ClientDtos.ApprovedClientView> clients() {
        return approved.findAll().stream()
                .sorted(Comparator.<ApprovedClient, Boolean>comparing(c -> !c.active())
                        .thenComparing(ApprovedClient::getName, String.CASE_INSENSITIVE_ORDER))
                .map(ClientGate::view)
                .toList();
    }

    /** Оттегля правото на компютър. null = няма го. */
    public ClientDtos.ApprovedClientView revoke(UUID id) {
        ApprovedClient row = approved.findById(id).orElse(null);
        if (row == null) {
            return null;
        }
        // Revoking an already revoked client leaves its first revokedAt untouched and saves
        // nothing.
        if (row.active()) {
            row.setRevokedAt(clock.instant());
            approved.save(row);
        }
        return view(row);
    }

    private ClientDtos.ClientRequestView view(ClientApprovals.Request r) {
        return new ClientDtos.ClientRequestView(r.id(), r.name(), r.address(), r.person(),
                r.created(), approvals.expires(r), r.status().name());
    }

    static ClientDtos.ApprovedClientView view(ApprovedClient c) {
        return new ClientDtos.ApprovedClientView(c.getId(), c.getName(),
                c.getApprovedAt(), c.getApprovedBy(), c.getRevokedAt());
    }

    /** Почиства подаденото от клиента име: без управляващи знаци и <>, до 100 знака. */
    static String name(String raw) {
        if (raw == null) {
            return UNKNOWN_NAME;
        }
        // Control chars, < and > become spaces, then whitespace runs collapse. Example:
        // "Каса\t<1>" becomes "Каса 1".
        String clean = raw.replaceAll("[\\p{Cntrl}<>]", " ").replaceAll("\\s+", " ").trim();
        // A name that is blank after cleaning gets the same placeholder as a missing one.
        return clean.isEmpty() ? UNKNOWN_NAME : clip(clean, 100);
    }

    private static String clip(String s, int max) {
        if (s == null) {
            return null;
        }
        return s.length() > max ? s.substring(0, max) : s;
    }
}
