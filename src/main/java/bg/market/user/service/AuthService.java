/*
 * Handles staff sign-in and the sign-in journal. login runs a fixed order of checks: a per-address
 * limit for unapproved remote computers, then account existence, active flag, role, lock,
 * password, and finally approval of the remote computer, journaling each refusal before throwing.
 * Wrong passwords from local or approved computers feed the per-account LoginLadder, while those
 * from other remote computers only feed LoginAddressLimiter. On success it updates ladder and
 * password-length state, saves the user once, and issues a JwtService token; loginAttempts reads
 * the journal back by date range.
 */
package bg.market.user.service;

import bg.market.user.domain.ApprovedClient;
import bg.market.user.domain.LoginAttempt;
import bg.market.user.domain.User;
import bg.market.user.domain.UserRole;
import bg.market.user.dto.LoginAttemptResponse;
import bg.market.user.dto.LoginRequest;
import bg.market.user.dto.LoginResponse;
import bg.market.user.dto.LoginUserResponse;
import bg.market.user.repository.ApprovedClientRepository;
import bg.market.user.repository.LoginAttemptRepository;
import bg.market.user.repository.UserRepository;
import bg.market.user.security.JwtService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Вход на потребителите и журналът на опитите за вход.
 */
@Service
public class AuthService {

    /**
     * Message for the 429 refusal raised when LoginAddressLimiter reports too many wrong passwords
     * from one address.
     */
    static final String TOO_MANY_MESSAGE = "Твърде много грешни пароли от този компютър - опитайте след 10 минути.";
    private static final String WRONG = "Грешно потребителско име или парола.";
    static final String STORE_ROLE = "STORE";
    static final String STORE_ONLY_APP = "Този потребител влиза само през приложението „Заявки“.";

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final JwtService jwtService;
    private final LoginAttemptRepository loginAttemptRepository;
    private final Clock clock;
    private final ClientGate clients;
    private final ApprovedClientRepository approvedClients;
    private final LoginAddressLimiter addressLimiter;

    @Autowired
    public AuthService(UserRepository userRepository,
                       PasswordEncoder passwordEncoder,
                       JwtService jwtService,
                       LoginAttemptRepository loginAttemptRepository,
                       ClientGate clients,
                       ApprovedClientRepository approvedClients,
                       LoginAddressLimiter addressLimiter) {
        this(userRepository, passwordEncoder, jwtService, loginAttemptRepository, Clock.systemUTC(), clients, approvedClients, addressLimiter);
    }

    /**
     * Constructors that pass null for ClientGate make every non-local login fail with
     * IllegalStateException after the password check, and a null ApprovedClientRepository makes
     * every non-local request count as foreign.
     */
    AuthService(UserRepository userRepository,
                PasswordEncoder passwordEncoder,
                JwtService jwtService,
                LoginAttemptRepository loginAttemptRepository) {
        this(userRepository, passwordEncoder, jwtService, loginAttemptRepository, Clock.systemUTC(), null);
    }

    AuthService(UserRepository userRepository,
                PasswordEncoder passwordEncoder,
                JwtService jwtService,
                LoginAttemptRepository loginAttemptRepository,
                Clock clock) {
        this(userRepository, passwordEncoder, jwtService, loginAttemptRepository, clock, null);
    }

    AuthService(UserRepository userRepository,
                PasswordEncoder passwordEncoder,
                JwtService jwtService,
                LoginAttemptRepository loginAttemptRepository,
                Clock clock,
                ClientGate clients) {
        // The limiter is built on the same clock as the service; approvedClients stays null here.
        this(userRepository, passwordEncoder, jwtService, loginAttemptRepository, clock, clients, null,
                new LoginAddressLimiter(clock));
    }

    AuthService(UserRepository userRepository,
                PasswordEncoder passwordEncoder,
                JwtService jwtService,
                LoginAttemptRepository loginAttemptRepository,
                Clock clock,
                ClientGate clients,
                ApprovedClientRepository approvedClients,
                LoginAddressLimiter addressLimiter) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;
        this.jwtService = jwtService;
        this.loginAttemptRepository = loginAttemptRepository;
        this.clock = clock;
        this.clients = clients;
        this.approvedClients = approvedClients;
        this.addressLimiter = addressLimiter;
    }

    /**
     * Активните потребители с позната роля, подредени по име, за екрана за вход.
     */
    @Transactional(readOnly = true)
    public List<LoginUserResponse> loginUsers() {
        // Loads every user and filters in memory, hiding inactive users and roles knownRole cannot
        // map; passwordLength is always sent as null.
        return userRepository.findAll().stream()
                .filter(User::isActive)
                .filter(u -> u.knownRole() != null)
                .sorted(Comparator.comparing(User::getFullName, String.CASE_INSENSITIVE_ORDER))
                .map(u -> new LoginUserResponse(u.getUsername(), u.getFullName(), u.knownRole(), null))
                .toList();
    }

    LoginResponse login(LoginRequest request) {
        // Treats the request as coming from the host itself, so neither the address limit nor
        // computer approval applies.
        return login(request, ClientContext.LOCAL);
    }

    /**
     * Проверява потребителя и паролата и при успех издава token.
     *
     * @param from откъде идва заявката
     */
    public LoginResponse login(LoginRequest request, ClientContext from) {
        // Foreign means remote and not an active approved computer; for such requests the address
        // limit is checked before the user is even looked up.
        boolean foreign = !from.local() && !approvedClient(request.clientId());
        // Чужд компютър с твърде много грешни пароли се спира преди всякаква проверка.
        if (foreign && addressLimiter.tooMany(from.address())) {
            throw new ClientRefusedException(429, "TOO_MANY_ATTEMPTS", TOO_MANY_MESSAGE);
        }
        // A null username becomes empty and surrounding spaces are dropped, so the lookup and
        // record always get a non-null string.
        String username = request.username() == null ? "" : request.username().trim();
        User user = userRepository.findByUsername(username).orElse(null);
        if (user == null) {
            record(username, false, "непознат потребител");
            throw new LoginRefusedException(WRONG, null);
        }
        if (!user.isActive()) {
            record(username, false, "деактивиран акаунт");
            throw new IllegalArgumentException("Този потребител е деактивиран.");
        }
        // Compared on the raw role string before knownRole, so a store account gets its own
        // message even if its role is otherwise unknown.
        if (STORE_ROLE.equals(user.getRole())) {
            record(username, false, "магазин - само през „Заявки“");
            throw new IllegalArgumentException(STORE_ONLY_APP);
        }
        if (user.knownRole() == null) {
            record(username, false, "роля от по-нова версия");
            throw new IllegalArgumentException("Тази роля е от по-нова версия - обновете касата.");
        }
        Instant now = clock.instant();
        // A live lock refuses before the password is checked, so guesses during a lock never
        // advance the ladder.
        if (LoginLadder.locked(user, now)) {
            record(username, false, "заключен акаунт до " + LoginLadder.when(user.getLockedUntil()));
            throw locked(user, now);
        }
        // Заключването е изтекло - записва се в журнала.
        if (user.getLockedUntil() != null) {
            // The expired-lock entry from LoginLadder.ranOut is stored through keep, so a journal
            // failure does not stop the login.
            keep(LoginLadder.ranOut(user));
        }
        String password = request.password() == null ? "" : request.password();
        if (!matches(password, user.getPasswordHash())) {
            // This branch throws before LoginLadder.wrong, so no account counter moves and the
            // reply carries no attempts-left count.
            if (foreign) {
                // Грешките от чужд компютър се броят по адрес, а не по акаунт.
                addressLimiter.wrong(from.address());
                record(username, false, "грешна парола от чужд компютър " + from.address());
                throw new LoginRefusedException(WRONG, null);
            }
            // The method is not transactional and throws right after, so the changed counter must
            // be saved here or it would be lost.
            LoginLadder.Outcome outcome = LoginLadder.wrong(user, now);
            userRepository.save(user);
            if (!outcome.locked()) {
                record(username, false, "грешна парола");
                throw new LoginRefusedException(WRONG, outcome.attemptsLeft());
            }
            record(username, false, "грешна парола; заключен до " + LoginLadder.when(outcome.lockedUntil())
                    + " (стъпка " + user.getLockStep() + "); " + LoginLadder.origin());
            throw locked(user, now);
        }
        if (foreign) {
            addressLimiter.right(from.address());
        }
        // Вход не от самия хост минава през одобрението на компютъра.
        if (!from.local()) {
            // Approval runs only once the password is right, and for every remote request,
            // approved computers included.
            if (clients == null) {
                throw new IllegalStateException("Няма проверка на компютъра.");
            }
            try {
                clients.check(from, request.clientId(), request.clientName(), user.getFullName());
            } catch (ClientRefusedException waiting) {
                // The reason text depends on the refusal code; the original exception is rethrown
                // so the caller keeps its status and message.
                record(username, false, "CLIENT_REJECTED".equals(waiting.code())
                        ? "компютърът е отказан от управителя"
                        : "компютърът чака одобрение от управителя");
                throw waiting;
            }
        }
        record(username, true, null);
        boolean changed = LoginLadder.signedIn(user);
        // Integer.valueOf(...).equals copes with a null stored length: stored null with an
        // 8-character password stores 8 and forces a save, while stored 8 with the same length
        // saves nothing.
        if (!Integer.valueOf(password.length()).equals(user.getPasswordLength())) {
            user.setPasswordLength(password.length());
            changed = true;
        }
        if (changed) {
            userRepository.save(user);
        }

        String token = jwtService.issueToken(user);
        // True only for an ADMIN whose submitted password equals this literal; every other role
        // gets false.
        boolean defaultPassword = user.knownRole() == UserRole.ADMIN && "admin123".equals(password);
        return new LoginResponse(token, jwtService.getExpirationMinutes(), user.getId(),
                user.getUsername(), user.getFullName(), user.knownRole(), defaultPassword,
                user.getOperatorCode());
    }

    /** Дали компютърът с този идентификатор е одобрен и одобрението е в сила. */
    private boolean approvedClient(String clientId) {
        if (approvedClients == null || clientId == null) return false;
        try {
            // Parsing and reprinting gives the canonical lowercase UUID, so ids differing only in
            // letter case or surrounding spaces find the same row; a non-UUID lands in the catch
            // and counts as not approved.
            String id = UUID.fromString(clientId.trim()).toString();
            return approvedClients.findByClientId(id)
                    .map(ApprovedClient::active)
                    .orElse(false);
        } catch (IllegalArgumentException notAnId) {
            return false;
        }
    }

    private static LoginLockedException locked(User user, Instant now) {
        // Whole seconds until the lock ends, floored at 1: 90.5 s gives 90, while 0.4 s or an end
        // already past gives 1.
        long seconds = Math.max(1, Duration.between(now, user.getLockedUntil()).toSeconds());
        return new LoginLockedException(user.getLockedUntil(), seconds);
    }

    private boolean matches(String password, String hash) {
        if (Passwords.tooLong(password)) return false;
        return passwordEncoder.matches(password, hash);
    }

    /**
     * Опитите за вход между двете дати включително, в часовата зона на сървъра.
     */
    @Transactional(readOnly = true)
    public List<LoginAttemptResponse> loginAttempts(LocalDate from, LocalDate to, boolean failedOnly) {
        // With only to given the range is that one day; with neither it is today; with only from
        // it is that day.
        LocalDate start = from != null ? from : (to != null ? to : LocalDate.now());
        LocalDate end = to != null ? to : start;
        // Reversed bounds are swapped: from day 5 to day 3 becomes day 3 to day 5 instead of an
        // empty result.
        if (end.isBefore(start)) {
            LocalDate tmp = start;
            start = end;
            end = tmp;
        }
        ZoneId zone = ZoneId.systemDefault();
        // Day boundaries use the server's default zone; the upper bound is the start of the day
        // after end, so the half-open query covers all of end, and failedOnly is applied in
        // memory.
        return loginAttemptRepository
                .findByAttemptedAtGreaterThanEqualAndAttemptedAtLessThanOrderByAttemptedAtDesc(
                        start.atStartOfDay(zone).toInstant(),
                        end.plusDays(1).atStartOfDay(zone).toInstant())
                .stream()
                .filter(a -> !failedOnly || !a.isSucceeded())
                .map(a -> new LoginAttemptResponse(a.getId(), a.getUsername(), a.isSucceeded(),
                        a.getAttemptedAt(), a.getReason()))
                .toList();
    }

    /**
     * Записва опит за вход; потребителското име се съкращава до 255 знака.
     */
    private void record(String username, boolean succeeded, String reason) {
        keep(LoginAttempt.builder()
                .username(username.length() > 255 ? username.substring(0, 255) : username)
                .succeeded(succeeded)
                .reason(reason)
                .build());
    }

    /**
     * Грешка при запис в журнала не проваля входа.
     */
    private void keep(LoginAttempt attempt) {
        try {
            // Any RuntimeException from the save is swallowed, so a journal failure neither
            // replaces the refusal being thrown nor blocks a successful login.
            loginAttemptRepository.save(attempt);
        } catch (RuntimeException ignore) {
        }
    }
}
