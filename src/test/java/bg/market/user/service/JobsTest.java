/*
 * Runs each user, login and computer-approval operation once through the real Spring beans against
 * an in-memory H2 database, and reads results back through the repositories. Every test starts
 * from emptied user, attempt and approved-client tables. It builds its own users through small
 * helpers that create a user, log in at the till, lock an account or assert a refusal code. It
 * then drives AuthService, UserService and ClientGate in the order a real flow takes.
 */
package bg.market.user.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import bg.market.user.domain.LoginAttempt;
import bg.market.user.domain.User;
import bg.market.user.domain.UserRole;
import bg.market.user.dto.ChangePasswordRequest;
import bg.market.user.dto.ClientDtos;
import bg.market.user.dto.CreateUserRequest;
import bg.market.user.dto.LoginAttemptResponse;
import bg.market.user.dto.LoginRequest;
import bg.market.user.dto.LoginResponse;
import bg.market.user.dto.LoginUserResponse;
import bg.market.user.dto.UpdateUserRequest;
import bg.market.user.dto.UserResponse;
import bg.market.user.repository.ApprovedClientRepository;
import bg.market.user.repository.LoginAttemptRepository;
import bg.market.user.repository.UserRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Всяка работа веднъж, през истинските бийнове на MarketApplication, върху H2 в паметта.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:jobs")
class JobsTest {

    /**
     * Every user made through create gets this password, and till logins with it are expected to
     * report defaultPassword false. The admin created with its own password in the lock test
     * reports true.
     */
    private static final String PASSWORD = "secret1";

    @Autowired AuthService auth;
    @Autowired UserService users;
    @Autowired ClientGate gate;
    @Autowired UserRepository userRepository;
    @Autowired LoginAttemptRepository attempts;
    @Autowired ApprovedClientRepository approvedClients;

    /**
     * Spring caches the test context, so the in-memory database outlives a single test. Without
     * this cleanup, users, operator codes and journal rows from earlier tests would change the
     * counts and codes the assertions expect.
     */
    @BeforeEach
    void clean() {
        userRepository.deleteAll();
        attempts.deleteAll();
        approvedClients.deleteAll();
    }

    /**
     * Uses the request without an operator code, so the service assigns the next free one; the
     * first two users of a test get 0001 and 0002.
     */
    private UserResponse create(String username, String fullName, UserRole role) {
        return users.create(new CreateUserRequest(username, PASSWORD, fullName, role));
    }

    /**
     * ClientContext.LOCAL marks a login at the till itself, which is expected to pass without the
     * computer approval that a remote browser must wait for.
     */
    private LoginResponse login(String username, String password) {
        return auth.login(new LoginRequest(username, password), ClientContext.LOCAL);
    }

    /**
     * Passes only when the call throws ClientRefusedException carrying exactly this code.
     */
    private static void refused(String code, ThrowingCallable call) {
        assertThat(catchThrowableOfType(ClientRefusedException.class, call).code()).isEqualTo(code);
    }

    /**
     * Spends the free failures on a wrong password and ignores what each attempt throws, leaving
     * the account locked; the unlock tests then expect the journal to name step 1.
     */
    private void lock(String username) {
        for (int i = 0; i < LoginLadder.FREE_FAILURES; i++) {
            catchThrowableOfType(RuntimeException.class, () -> login(username, "wrong!"));
        }
    }

    @Test
    void loginListShowsActiveUsersWithKnownRolesByName() {
        create("boris", "Борис", UserRole.CASHIER);
        create("anna", "анна", UserRole.MANAGER);
        UserResponse gone = create("gone", "Гошо", UserRole.CASHIER);
        users.update(gone.id(), new UpdateUserRequest("Гошо", null, false, null));
        // Saved through the repository because the service refuses WMS roles; STORE is not a
        // UserRole, so this active user must stay off the login list.
        userRepository.save(User.builder().username("store").passwordHash("x").fullName("Аптека")
                .role("STORE").active(true).build());

        assertThat(auth.loginUsers()).containsExactly(
                new LoginUserResponse("anna", "анна", UserRole.MANAGER, null),
                new LoginUserResponse("boris", "Борис", UserRole.CASHIER, null));
        // passwordLength is @Transient, so a user read back from the database carries null there.
        assertThat(userRepository.findByUsername("anna").orElseThrow().getPasswordLength()).isNull();
    }

    @Test
    void tillLoginGivesTokenAndLocksAfterThreeWrongPasswords() {
        UserResponse admin = users.create(new CreateUserRequest("admin", "admin123", "Админ", UserRole.ADMIN));
        LoginResponse ok = login("admin", "admin123");
        // A JWT is header.payload.signature; Base64url-decoding the middle part exposes the claims
        // from JwtService.issueToken, checked here for id, username and role.
        String payload = new String(Base64.getUrlDecoder().decode(ok.token().split("\\.")[1]), StandardCharsets.UTF_8);
        assertThat(payload).contains(admin.id().toString(), "\"username\":\"admin\"", "\"role\":\"ADMIN\"");
        assertThat(ok.role()).isEqualTo(UserRole.ADMIN);
        assertThat(ok.operatorCode()).isEqualTo(admin.operatorCode());
        assertThat(ok.defaultPassword()).isTrue();

        create("ivan", "Иван", UserRole.CASHIER);
        assertThat(login("ivan", PASSWORD).defaultPassword()).isFalse();
        // Each wrong password lowers attemptsLeft from 2 to 1. The third wrong password throws
        // LoginLockedException instead, and from then on even the right password is refused.
        assertThat(catchThrowableOfType(LoginRefusedException.class, () -> login("ivan", "wrong!")).attemptsLeft())
                .isEqualTo(2);
        assertThat(catchThrowableOfType(LoginRefusedException.class, () -> login("ivan", "wrong!")).attemptsLeft())
                .isEqualTo(1);
        assertThatThrownBy(() -> login("ivan", "wrong!")).isInstanceOf(LoginLockedException.class);
        assertThatThrownBy(() -> login("ivan", PASSWORD)).isInstanceOf(LoginLockedException.class);
    }

    @Test
    void loginFromAnotherComputerWaitsForTheManager() {
        create("far", "Далечен", UserRole.CASHIER);
        ClientContext browser = new ClientContext(false, "127.0.0.2", true, "Mozilla/5.0");
        // A browser on another computer that sends no computer id is held back with
        // CLIENT_WAITING, even with the right password.
        refused("CLIENT_WAITING", () -> auth.login(new LoginRequest("far", PASSWORD), browser));

        String id = UUID.randomUUID().toString();
        // The id goes in upper case and the name with angle brackets. The waiting list shows 'Каса
        // 2', and the login after approval succeeds with the same upper-case id, so both values
        // are expected to be normalised before storing and matching.
        LoginRequest withId = new LoginRequest("far", PASSWORD, id.toUpperCase(), "Каса <2>");
        refused("CLIENT_WAITING", () -> auth.login(withId, browser));
        ClientDtos.ClientRequestView request = gate.waiting().stream()
                .filter(r -> r.name().equals("Каса 2")).findFirst().orElseThrow();
        assertThat(request.person()).isEqualTo("Далечен");
        gate.approve(request.id(), "Управител");
        assertThat(auth.login(withId, browser).token()).isNotBlank();

        LoginRequest other = new LoginRequest("far", PASSWORD, UUID.randomUUID().toString(), "Отказан");
        refused("CLIENT_WAITING", () -> auth.login(other, browser));
        gate.reject(gate.waiting().stream().filter(r -> r.name().equals("Отказан")).findFirst().orElseThrow().id(),
                "Управител");
        refused("CLIENT_REJECTED", () -> auth.login(other, browser));

        // A second address, so the wrong attempts counted there start from zero.
        ClientContext guesser = new ClientContext(false, "127.0.0.3", true, "Mozilla/5.0");
        for (int i = 0; i < LoginAddressLimiter.LIMIT; i++) {
            assertThatThrownBy(() -> auth.login(new LoginRequest("far", "wrong!"), guesser))
                    .isInstanceOf(LoginRefusedException.class);
        }
        // After LIMIT wrong passwords from one address, even the right password gets
        // TOO_MANY_ATTEMPTS.
        refused("TOO_MANY_ATTEMPTS", () -> auth.login(new LoginRequest("far", PASSWORD), guesser));
    }

    @Test
    void loginJournalGivesTheDaysAttemptsNewestFirst() {
        create("mila", "Мила", UserRole.CASHIER);
        login("mila", PASSWORD);
        catchThrowableOfType(LoginRefusedException.class, () -> login("mila", "wrong!"));
        // Saved with an explicit time three days back, which @PrePersist leaves as is, so it falls
        // outside today's range.
        attempts.save(LoginAttempt.builder().username("old").succeeded(false)
                .attemptedAt(Instant.now().minus(Duration.ofDays(3))).build());
        LocalDate today = LocalDate.now();

        // With the last flag off, both of today's attempts return newest first, the failure before
        // the success; with it on, only the failure returns.
        assertThat(auth.loginAttempts(today, today, false)).extracting(LoginAttemptResponse::succeeded)
                .containsExactly(false, true);
        assertThat(auth.loginAttempts(today, today, true)).extracting(LoginAttemptResponse::reason)
                .containsExactly("грешна парола");
        // The range is given with the later day first, yet both failures return, so the two dates
        // are expected to work in either order.
        assertThat(auth.loginAttempts(today, today.minusDays(3), true)).extracting(LoginAttemptResponse::username)
                .containsExactly("mila", "old");
    }

    @Test
    void createGivesCodesInTurnAndRefusesWhatIsTaken() {
        assertThat(create("first", "Първи", UserRole.CASHIER).operatorCode()).isEqualTo("0001");
        assertThat(create("second", "Втори", UserRole.CASHIER).operatorCode()).isEqualTo("0002");
        // ' 7a ' is trimmed, upper-cased and zero-padded to four characters, giving 007A.
        assertThat(users.create(new CreateUserRequest("third", PASSWORD, "Трети", UserRole.CASHIER, " 7a "))
                .operatorCode()).isEqualTo("007A");

        assertThatThrownBy(() -> create("first", "Пак", UserRole.CASHIER)).hasMessageContaining("вече съществува");
        // '2' normalises to 0002, already held, so the refusal names its holder's full name.
        assertThatThrownBy(() -> users.create(new CreateUserRequest("x", PASSWORD, "Х", UserRole.CASHIER, "2")))
                .hasMessageContaining("Втори");
        assertThatThrownBy(() -> users.create(new CreateUserRequest("x", PASSWORD, "Х", "PILOT", null)))
                .hasMessageContaining("Непозната роля");
        // 37 copies of 'я' take 74 UTF-8 bytes, more than the 72 BCrypt uses.
        assertThatThrownBy(() -> users.create(new CreateUserRequest("x", "я".repeat(37), "Х", UserRole.CASHIER)))
                .hasMessageContaining("твърде дълга");
        for (String wms : WmsRoleGate.WMS_ROLES) {
            assertThatThrownBy(() -> users.create(new CreateUserRequest("x", PASSWORD, "Х", wms, null)))
                    .isInstanceOf(WmsRoleRefusedException.class);
        }
        // Only the first three creates succeeded, so no refused request may leave a row behind.
        assertThat(userRepository.count()).isEqualTo(3);
    }

    @Test
    void viewMarksSharedCodesAndLocks() {
        UserResponse first = create("first", "Първи", UserRole.CASHIER);
        // Saved directly with the same code, which the service would refuse; both holders are then
        // flagged as sharing it.
        userRepository.save(User.builder().username("copy").passwordHash("x").fullName("Копие")
                .role("CASHIER").active(true).operatorCode(first.operatorCode()).build());
        UserResponse alone = create("alone", "Сам", UserRole.CASHIER);
        lock("alone");

        assertThat(users.listAll()).filteredOn(UserResponse::operatorCodeShared)
                .extracting(UserResponse::username).containsExactlyInAnyOrder("first", "copy");
        assertThat(users.getById(alone.id()).lockedUntil()).isAfter(Instant.now());

        User lapsed = userRepository.findById(alone.id()).orElseThrow();
        lapsed.setLockedUntil(Instant.now().minusSeconds(1));
        userRepository.save(lapsed);
        // A lock whose end has passed is reported as no lock at all.
        assertThat(users.getById(alone.id()).lockedUntil()).isNull();
    }

    @Test
    void updateChangesActiveAndPermissionsOnlyWhenSent() {
        UserResponse u = create("upd", "Стар", UserRole.CASHIER);
        UserResponse other = create("other", "Друг", UserRole.CASHIER);

        // An empty sent set means neither active nor permissions was sent, so both keep their
        // stored values while the full name still changes.
        UserResponse kept = users.update(u.id(), new UpdateUserRequest("Нов", null, false, "refunds"), Set.of());
        assertThat(kept.fullName()).isEqualTo("Нов");
        assertThat(kept.active()).isTrue();
        assertThat(kept.permissions()).isNull();

        // Active and permissions are now listed and applied. The role changes too although it is
        // not listed, and the user's own operator code is accepted.
        UserResponse changed = users.update(u.id(), new UpdateUserRequest("Нов", "MANAGER", false, "refunds",
                u.operatorCode()), Set.of("active", "permissions"));
        assertThat(changed).extracting(UserResponse::role, UserResponse::active, UserResponse::permissions,
                UserResponse::operatorCode).containsExactly("MANAGER", false, "refunds", u.operatorCode());
        // Without a set every field counts as sent, as SentFields.sent does for null, and blank
        // permissions are stored as null.
        assertThat(users.update(u.id(), new UpdateUserRequest("Нов", null, true, " ")))
                .extracting(UserResponse::active, UserResponse::permissions).containsExactly(true, null);

        assertThatThrownBy(() -> users.update(u.id(), new UpdateUserRequest("Нов", "DRIVER", true, null)))
                .isInstanceOf(WmsRoleRefusedException.class);
        assertThatThrownBy(() -> users.update(u.id(), new UpdateUserRequest("Нов", null, true, null,
                other.operatorCode()))).hasMessageContaining("Друг");
        assertThatThrownBy(() -> users.update(u.id(), new UpdateUserRequest("Нов", null, true, null, "12345")))
                .hasMessageContaining("от 1 до 4");

        User store = userRepository.save(User.builder().username("store").passwordHash("x").fullName("Склад")
                .role("STORE").active(true).build());
        // A STORE user may keep STORE on update, while moving a cashier to DRIVER was refused, so
        // only a change into a WMS role is blocked.
        assertThat(users.update(store.getId(), new UpdateUserRequest("Склад 2", "STORE", true, null)).role())
                .isEqualTo("STORE");
    }

    @Test
    void changedPasswordOpensTheLockAndLogsWhoDidIt() {
        UserResponse u = create("pass", "Парола", UserRole.CASHIER);
        lock("pass");

        // A new password clears the lock and writes a journal row naming who set it and the lock
        // step reached.
        assertThat(users.changePassword(u.id(), new ChangePasswordRequest("нова-парола"), "Админ").lockedUntil())
                .isNull();
        assertThat(attempts.findAll()).extracting(LoginAttempt::getReason)
                .anyMatch(r -> r.startsWith("отключен с нова парола от Админ (стъпка 1)"));
        assertThat(login("pass", "нова-парола").token()).isNotBlank();
    }

    @Test
    void unlockOpensTheAccountAndLogsIt() {
        UserResponse u = create("locked", "Заключен", UserRole.CASHIER);
        lock("locked");

        assertThat(users.unlock(u.id(), "Админ").lockedUntil()).isNull();
        assertThat(attempts.findAll()).extracting(LoginAttempt::getReason)
                .anyMatch(r -> r.startsWith("отключен от Админ (стъпка 1)"));
        assertThat(login("locked", PASSWORD).token()).isNotBlank();
    }

    @Test
    void photoIsStoredReadAndDeleted() {
        UserResponse u = create("photo", "Снимка", UserRole.CASHIER);
        // 100,000 bytes with a non-zero last byte, so a stored copy that lost or zeroed its tail
        // would not compare equal.
        byte[] jpeg = new byte[100_000];
        jpeg[99_999] = 7;

        assertThat(users.uploadPhoto(u.id(), jpeg, "image/jpeg").hasPhoto()).isTrue();
        assertThat(users.getPhoto(u.id())).satisfies(p -> {
            assertThat(p.data()).isEqualTo(jpeg);
            assertThat(p.contentType()).isEqualTo("image/jpeg");
        });
        assertThat(users.deletePhoto(u.id()).hasPhoto()).isFalse();
        assertThatThrownBy(() -> users.getPhoto(u.id())).isInstanceOf(NoSuchElementException.class);
    }

    @Test
    void deleteRefusesTheLastActiveAdmin() {
        UserResponse first = create("root", "Първи админ", UserRole.ADMIN);
        UserResponse second = create("root2", "Втори админ", UserRole.ADMIN);

        users.delete(second.id());
        assertThatThrownBy(() -> users.getById(second.id())).isInstanceOf(NoSuchElementException.class);
        // With the other admin deleted, this one is the last active administrator and cannot be
        // removed.
        assertThatThrownBy(() -> users.delete(first.id())).hasMessageContaining("последният активен администратор");
    }

    @Test
    void managerApprovesOrRejectsAWaitingComputer() {
        ClientContext from = new ClientContext(false, "127.0.0.4", true, "Mozilla/5.0");
        String approvedId = UUID.randomUUID().toString();
        // gate.check is called directly; each id it has not seen yet is refused with
        // CLIENT_WAITING and put on the waiting list.
        refused("CLIENT_WAITING", () -> gate.check(from, approvedId, "Одобряван", "Мила"));
        refused("CLIENT_WAITING", () -> gate.check(from, UUID.randomUUID().toString(), "Отхвърлян", "Мила"));

        ClientDtos.ClientRequestView approved = gate.approve(waiting("Одобряван"), "Управител");
        assertThat(approved.status()).isEqualTo("APPROVED");
        assertThat(approvedClients.findByClientId(approvedId)).get()
                .extracting(c -> c.getApprovedBy()).isEqualTo("Управител");
        assertThat(gate.reject(waiting("Отхвърлян"), "Управител").status()).isEqualTo("REJECTED");
        // A request already decided, or an unknown id, yields null rather than an exception.
        assertThat(gate.approve(approved.id(), "Управител")).isNull();
        assertThat(gate.reject(UUID.randomUUID(), "Управител")).isNull();
    }

    private UUID waiting(String name) {
        return gate.waiting().stream().filter(r -> r.name().equals(name)).findFirst().orElseThrow().id();
    }

    @Test
    void approvedComputersAreListedAndRevoked() {
        ClientContext from = new ClientContext(false, "127.0.0.5", true, "Mozilla/5.0");
        String bId = UUID.randomUUID().toString();
        String aId = UUID.randomUUID().toString();
        refused("CLIENT_WAITING", () -> gate.check(from, bId, "Б каса", "Мила"));
        refused("CLIENT_WAITING", () -> gate.check(from, aId, "а каса", "Мила"));
        gate.approve(waiting("Б каса"), "Управител");
        gate.approve(waiting("а каса"), "Управител");
        // 'а каса' comes before 'Б каса' although capital Cyrillic letters precede small ones by
        // code point, so approved computers sort by name ignoring case.
        assertThat(gate.clients()).extracting(ClientDtos.ApprovedClientView::name).containsExactly("а каса", "Б каса");
        gate.check(from, aId, "а каса", "Мила");

        UUID a = gate.clients().get(0).id();
        assertThat(gate.revoke(a).revokedAt()).isNotNull();
        // The revoked computer moves behind the active one, and its id is sent back to waiting on
        // the next check.
        assertThat(gate.clients()).extracting(ClientDtos.ApprovedClientView::name).containsExactly("Б каса", "а каса");
        refused("CLIENT_WAITING", () -> gate.check(from, aId, "а каса", "Мила"));
        assertThat(gate.revoke(UUID.randomUUID())).isNull();
    }
}
