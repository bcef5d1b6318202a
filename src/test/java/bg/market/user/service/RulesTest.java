/*
 * Checks the rules behind the service operations without Spring: lock-ladder durations and
 * wording, the per-address limiter, approval-request expiry and cap, operator codes, the UTF-8
 * password length and the WMS gate file. Classes that read time get a mocked Clock so each test
 * sets the moment.
 */
package bg.market.user.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bg.market.user.domain.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Правилата, на които стоят работите, там където JobsTest не минава.
 */
class RulesTest {

    /**
     * A fixed start makes every expected lock end and expiry exact, including the summer-time
     * shift at step 9.
     */
    private static final Instant T0 = Instant.parse("2026-03-02T10:00:00Z");

    @Test
    void ladderStepsWordsAndTheEndOfALock() {
        List<Duration> steps = List.of(Duration.ofMinutes(1), Duration.ofMinutes(5), Duration.ofMinutes(15),
                Duration.ofHours(1), Duration.ofDays(1), Duration.ofDays(5), Duration.ofDays(15), Duration.ofDays(30));
        // Steps 1 to 8 are fixed durations, from one minute up to thirty days, added to the start.
        for (int step = 1; step <= steps.size(); step++) {
            assertThat(LoginLadder.until(step, T0)).isEqualTo(T0.plus(steps.get(step - 1)));
        }
        // Пет месеца в часовата зона на касата: лятното часово време мести момента с час.
        assertThat(LoginLadder.until(9, T0)).isEqualTo(Instant.parse("2026-08-02T09:00:00Z"));
        // Step 12 lands one calendar year later at the same UTC time, with no shift unlike step 9.
        assertThat(LoginLadder.until(12, T0)).isEqualTo(Instant.parse("2027-03-02T10:00:00Z"));

        User user = User.builder().lockStep(1).build();
        // wrong moves a step-1 user to step 2 before locking, so the lock lasts step 2's five
        // minutes.
        assertThat(LoginLadder.wrong(user, T0).lockedUntil()).isEqualTo(T0.plus(Duration.ofMinutes(5)));
        // The lock end is exclusive: still locked one millisecond before it, free exactly at it.
        assertThat(LoginLadder.locked(user, T0.plus(Duration.ofMinutes(5)).minusMillis(1))).isTrue();
        assertThat(LoginLadder.locked(user, T0.plus(Duration.ofMinutes(5)))).isFalse();

        // Seconds round up to the unit shown, with one second as the floor: 0 gives 1 second and
        // 61 seconds give 2 minutes.
        assertThat(LoginLadder.words(0)).isEqualTo("Заключено за 1 сек.");
        assertThat(LoginLadder.words(61)).isEqualTo("Заключено за 2 мин.");
        assertThat(LoginLadder.words(7200)).isEqualTo("Заключено за 2 ч.");
        assertThat(LoginLadder.words(172_800)).isEqualTo("Заключено за 2 дни.");
    }

    @Test
    void addressLimiterForgetsWrongsAfterTenMinutes() {
        Clock clock = mock(Clock.class);
        when(clock.instant()).thenReturn(T0);
        LoginAddressLimiter limiter = new LoginAddressLimiter(clock);
        for (int i = 0; i < LoginAddressLimiter.LIMIT; i++) {
            assertThat(limiter.tooMany("a")).isFalse();
            limiter.wrong("a");
        }
        assertThat(limiter.tooMany("b")).isFalse();
        when(clock.instant()).thenReturn(T0.plus(LoginAddressLimiter.WINDOW).minusSeconds(1));
        assertThat(limiter.tooMany("a")).isTrue();
        when(clock.instant()).thenReturn(T0.plus(LoginAddressLimiter.WINDOW));
        // At exactly WINDOW the wrongs are forgotten; one second earlier they still count.
        assertThat(limiter.tooMany("a")).isFalse();
    }

    @Test
    void clientRequestsExpireAndAreCapped() {
        Clock clock = mock(Clock.class);
        when(clock.instant()).thenReturn(T0);
        ClientApprovals approvals = new ClientApprovals(clock);
        ClientApprovals.Request r = approvals.ask("c0", "Каса", "a", "Мила");
        assertThat(approvals.expires(r)).isEqualTo(T0.plus(ClientApprovals.LEAST));
        r.lastAsked = T0.plus(Duration.ofMinutes(20));
        // Asking again moves the expiry with lastAsked: asked at 20 minutes gives 22, but asked at
        // 59 stops at MOST after creation.
        assertThat(approvals.expires(r)).isEqualTo(T0.plus(Duration.ofMinutes(22)));
        r.lastAsked = T0.plus(Duration.ofMinutes(59));
        assertThat(approvals.expires(r)).isEqualTo(T0.plus(ClientApprovals.MOST));

        approvals.decide(r.id(), false, "Управител");
        // A rejected id stays rejected when it asks again, yet MAX_WAITING new requests still fit
        // and one more gets CLIENT_TOO_MANY.
        assertThat(approvals.ask("c0", "Каса", "a", "Мила").status()).isEqualTo(ClientApprovals.Status.REJECTED);
        for (int i = 1; i <= ClientApprovals.MAX_WAITING; i++) {
            approvals.ask("c" + i, "Каса", "a", "Мила");
        }
        assertThatThrownBy(() -> approvals.ask("c11", "Каса", "a", "Мила"))
                .isInstanceOfSatisfying(ClientRefusedException.class, e -> assertThat(e.code()).isEqualTo("CLIENT_TOO_MANY"));

        when(clock.instant()).thenReturn(T0.plus(ClientApprovals.MOST));
        // Once MOST has passed, the rejection has lapsed and the same id waits again.
        assertThat(approvals.ask("c0", "Каса", "a", "Мила").status()).isEqualTo(ClientApprovals.Status.WAITING);
    }

    @Test
    void operatorCodesNormalizeAndWrapAround() {
        assertThat(OperatorCodes.normalize(" ab ")).contains("00AB");
        assertThat(OperatorCodes.normalize("12345")).isEmpty();

        List<User> users = List.of(coded("0001"), coded("0002"), coded("0005"), coded("00AB"));
        // next goes one past the highest numeric code, ignoring 00AB; when 9999 is taken it falls
        // back to the lowest free code, here 0003.
        assertThat(OperatorCodes.next(users)).isEqualTo("0006");
        assertThat(OperatorCodes.next(List.of(coded("0001"), coded("0002"), coded("9999")))).isEqualTo("0003");

        User self = users.get(0);
        // holder skips the user being edited, so keeping one's own code is no clash.
        assertThat(OperatorCodes.holder(users, "0001", self.getId())).isEmpty();
        assertThat(OperatorCodes.holder(users, "0001", UUID.randomUUID())).contains(self);
    }

    private static User coded(String code) {
        return User.builder().id(UUID.randomUUID()).operatorCode(code).build();
    }

    @Test
    void passwordsCountUtf8Bytes() {
        // 'я' takes two UTF-8 bytes, so 36 make exactly 72 and pass while 37 make 74 and fail.
        assertThat(Passwords.tooLong("я".repeat(36))).isFalse();
        assertThat(Passwords.tooLong("я".repeat(37))).isTrue();
    }

    @Test
    void wmsGateRefusesWithoutAFileThatAllows(@TempDir Path dir) throws Exception {
        // A blank path, a missing file or unparsable JSON leaves the gate closed.
        assertThat(new WmsRoleGate("").allowed()).isFalse();
        assertThat(new WmsRoleGate(dir.resolve("missing.json").toString()).allowed()).isFalse();
        Path garbage = Files.writeString(dir.resolve("garbage.json"), "{wmsAllowed: true");
        assertThat(new WmsRoleGate(garbage.toString()).allowed()).isFalse();

        // An explicit wmsAllowed false keeps the gate closed whatever else the file says; closed,
        // it refuses STORE but lets CASHIER through.
        Path no = Files.writeString(dir.resolve("no.json"), "{\"wmsAllowed\": false, \"dev\": \"true\"}");
        WmsRoleGate gate = new WmsRoleGate(no.toString());
        assertThat(gate.allowed()).isFalse();
        assertThatThrownBy(() -> gate.check("STORE")).isInstanceOf(WmsRoleRefusedException.class);
        gate.check("CASHIER");
    }
}
