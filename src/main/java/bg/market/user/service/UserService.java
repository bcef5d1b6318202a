/*
 * Manages user accounts: creation, updates, password changes, unlocking, photos and deletion, each
 * mapped to a UserResponse. Requested roles pass through resolveRole and newRole, where DRIVER and
 * STORE also need the WmsRoleGate's consent. Operator codes are either generated or checked for
 * clashes by OperatorCodes against a full read of all users. The unlock paths write a login-log
 * entry before handing the user to LoginLadder.signedIn. Single-user responses re-read all users
 * so the shared-code flag stays current.
 */
package bg.market.user.service;

import bg.market.replication.SentFields;
import bg.market.user.domain.LoginAttempt;
import bg.market.user.domain.User;
import bg.market.user.domain.UserRole;
import bg.market.user.dto.ChangePasswordRequest;
import bg.market.user.dto.CreateUserRequest;
import bg.market.user.dto.UpdateUserRequest;
import bg.market.user.dto.UserPhotoResponse;
import bg.market.user.dto.UserResponse;
import bg.market.user.repository.LoginAttemptRepository;
import bg.market.user.repository.UserRepository;

import java.time.Instant;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * User administration.
 */
@Service
public class UserService {

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final LoginAttemptRepository loginAttemptRepository;
    /**
     * Consulted only by newRole, and only for a role that is not a known UserRole but is one of
     * the two WMS roles.
     */
    private final WmsRoleGate wmsRoles;

    public UserService(UserRepository userRepository, PasswordEncoder passwordEncoder,
                       LoginAttemptRepository loginAttemptRepository) {
        // A gate with a blank file path answers false from allowed(), so this instance refuses
        // every DRIVER or STORE assignment.
        this(userRepository, passwordEncoder, loginAttemptRepository, new WmsRoleGate(""));
    }

    /**
     * With two constructors present, this marks the one Spring uses, so the configured gate is
     * injected.
     */
    @Autowired
    public UserService(UserRepository userRepository, PasswordEncoder passwordEncoder,
                       LoginAttemptRepository loginAttemptRepository, WmsRoleGate wmsRoles) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;
        this.loginAttemptRepository = loginAttemptRepository;
        this.wmsRoles = wmsRoles;
    }

    @Transactional
    public UserResponse create(CreateUserRequest request) {
        // The role is validated before the username lookup, so a bad role fails first even for a
        // taken name.
        String role = newRole(request.role());
        // The exception thrown inside the lambda propagates out of ifPresent, so a duplicate
        // username stops the create before anything is saved.
        userRepository.findByUsername(request.username()).ifPresent(existing -> {
            throw new IllegalArgumentException(
                    "Потребителско име '" + request.username() + "' вече съществува.");
        });

        // One read serves both picking a fresh code and checking a typed one.
        List<User> everyone = userRepository.findAll();
        // Passwords.checked runs before encoding, and only the raw length is kept beside the hash.
        // A null or blank code gets OperatorCodes.next, and a typed code goes through freeCode
        // with no self id, so any existing holder counts as a clash.
        User user = User.builder()
                .username(request.username())
                .passwordHash(passwordEncoder.encode(Passwords.checked(request.password())))
                .passwordLength(request.password().length())
                .fullName(request.fullName())
                .role(role)
                .active(true)
                .operatorCode(request.operatorCode() == null || request.operatorCode().isBlank()
                        ? OperatorCodes.next(everyone)
                        : freeCode(request.operatorCode(), null, everyone))
                .build();
        return toResponse(userRepository.save(user));
    }

    /**
     * The role a screen is allowed to hand in. A role already held always
     * stands; a different one must pass {@link #newRole}.
     */
    private String resolveRole(String requested, String current) {
        // An unchanged role skips the gate: a user already holding DRIVER keeps it on resubmission
        // even where the gate now refuses, but switching to DRIVER from ADMIN is checked.
        if (requested == null || requested.equals(current)) {
            return current;
        }
        return newRole(requested);
    }

    /**
     * The role a fresh assignment is allowed to give: a known role, or one of
     * the two WMS roles where the WMS gate allows them. Anything else is
     * turned away.
     */
    private String newRole(String requested) {
        // Known enum roles are accepted before the WMS test, so they never reach the gate.
        if (isKnownRole(requested)) {
            return requested;
        }
        if (WmsRoleGate.isWmsRole(requested)) {
            wmsRoles.check(requested);
            return requested;
        }
        throw new IllegalArgumentException("Непозната роля: " + requested);
    }

    private static boolean isKnownRole(String role) {
        // valueOf is exact and case-sensitive, so "admin" is not ADMIN and yields false through
        // the caught exception.
        try {
            UserRole.valueOf(role);
            return true;
        } catch (IllegalArgumentException notKnown) {
            return false;
        }
    }

    /** A typed code, if it names someone else's operator, is turned away. */
    private static String freeCode(String typed, UUID self, List<User> everyone) {
        // An empty Optional from normalize means the typed code has the wrong shape. Otherwise the
        // normalized form is what gets checked and stored.
        String code = OperatorCodes.normalize(typed).orElseThrow(() -> new IllegalArgumentException(
                "Кодът на оператора е от 1 до 4 латински букви или цифри (например 0007)."));
        // self excludes the user's own row, so an update that retypes its own code passes, while
        // create passes null and clashes with anyone.
        OperatorCodes.holder(everyone, code, self).ifPresent(other -> {
            throw new IllegalArgumentException(
                    "Код " + code + " е на " + other.getFullName() + " - избери друг.");
        });
        return code;
    }

    @Transactional(readOnly = true)
    public UserResponse getById(UUID id) {
        return userRepository.findById(id)
                .map(this::toResponse)
                .orElseThrow(() -> new NoSuchElementException("Потребителят не е намерен: " + id));
    }

    @Transactional(readOnly = true)
    public List<UserResponse> listAll() {
        // One read: the shared-code marks and the rows come off the same snapshot.
        List<User> everyone = userRepository.findAll();
        // The shared set and the rows come from the same list, so the flags match the rows
        // returned.
        Set<String> shared = OperatorCodes.shared(everyone);
        return everyone.stream().map(u -> toResponse(u, shared)).collect(Collectors.toList());
    }

    @Transactional
    public UserResponse update(UUID id, UpdateUserRequest request) {
        // Passes a null sent set, leaving it to SentFields.sent to decide whether active and
        // permissions apply.
        return update(id, request, null);
    }

    /**
     * Rewrites a user. The active flag and the permissions change only when
     * the request sent them.
     */
    @Transactional
    public UserResponse update(UUID id, UpdateUserRequest request, Set<String> sent) {
        User user = find(id);
        // The full name is overwritten on every update, unlike the flags below that need to be
        // sent.
        user.setFullName(request.fullName());
        user.setRole(resolveRole(request.role(), user.getRole()));
        // Guarding on the sent set keeps an omitted field from resetting the active flag.
        if (SentFields.sent(sent, "active")) {
            user.setActive(request.active());
        }
        if (SentFields.sent(sent, "permissions")) {
            // A blank or absent string is stored as null.
            user.setPermissions(request.permissions() == null || request.permissions().isBlank()
                    ? null
                    : request.permissions());
        }
        // All users are read only when a code is typed. A null or blank code leaves the stored one
        // unchanged.
        if (request.operatorCode() != null && !request.operatorCode().isBlank()) {
            // Keeping your own code is not a conflict, taking somebody else's
            // is. Blank keeps what is there.
            user.setOperatorCode(freeCode(request.operatorCode(), user.getId(), userRepository.findAll()));
        }
        return toResponse(userRepository.save(user));
    }

    /**
     * A changed password opens a locked account too.
     */
    @Transactional
    public UserResponse changePassword(UUID id, ChangePasswordRequest request, String by) {
        User user = find(id);
        // The new password is checked before hashing. Its length is stored as with create.
        user.setPasswordHash(passwordEncoder.encode(Passwords.checked(request.newPassword())));
        user.setPasswordLength(request.newPassword().length());
        // noteOpened runs before signedIn so the log entry sees the lock fields as they stood.
        noteOpened(user, "отключен с нова парола от " + by);
        LoginLadder.signedIn(user);
        return toResponse(userRepository.save(user));
    }

    /**
     * Opens the account without touching the password.
     */
    @Transactional
    public UserResponse unlock(UUID id, String by) {
        User user = find(id);
        noteOpened(user, "отключен от " + by);
        LoginLadder.signedIn(user);
        return toResponse(userRepository.save(user));
    }

    /**
     * Records the opening in the login log, if the account had a lock at all.
     */
    private void noteOpened(User user, String how) {
        // An account that never had a lock gets no log entry.
        if (user.getLockedUntil() == null) {
            return;
        }
        // A lock still in force is logged as a failed attempt whose reason carries how it was
        // opened, the lock step and LoginLadder.origin(). A lapsed lock is logged with the entry
        // built by LoginLadder.ranOut instead.
        if (LoginLadder.locked(user, Instant.now())) {
            loginAttemptRepository.save(LoginAttempt.builder()
                    .username(user.getUsername()).succeeded(false)
                    .reason(how + " (стъпка " + user.getLockStep() + "); " + LoginLadder.origin())
                    .build());
        } else {
            loginAttemptRepository.save(LoginLadder.ranOut(user));
        }
    }

    @Transactional
    public UserResponse uploadPhoto(UUID id, byte[] data, String contentType) {
        User user = find(id);
        user.setPhoto(data);
        user.setPhotoContentType(contentType);
        return toResponse(userRepository.save(user));
    }

    @Transactional
    public UserResponse deletePhoto(UUID id) {
        User user = find(id);
        user.setPhoto(null);
        user.setPhotoContentType(null);
        return toResponse(userRepository.save(user));
    }

    @Transactional(readOnly = true)
    public UserPhotoResponse getPhoto(UUID id) {
        User user = find(id);
        // An empty array counts as no photo, matching how toResponse computes hasPhoto.
        if (user.getPhoto() == null || user.getPhoto().length == 0) {
            throw new NoSuchElementException("Операторът няма качена снимка: " + id);
        }
        return new UserPhotoResponse(user.getPhoto(), user.getPhotoContentType());
    }

    @Transactional
    public void delete(UUID id) {
        User user = find(id);
        // The last active administrator may not be deleted.
        if (user.knownRole() == UserRole.ADMIN && user.isActive()) {
            // Counts active admins other than this one. With two active admins, deleting one
            // leaves a count of 1 and proceeds; deleting the sole one gives 0 and is refused.
            long otherActiveAdmins = userRepository.findAll().stream()
                    .filter(other -> !other.getId().equals(id))
                    .filter(User::isActive)
                    .filter(other -> other.knownRole() == UserRole.ADMIN)
                    .count();
            if (otherActiveAdmins == 0) {
                throw new IllegalArgumentException(
                        "Това е последният активен администратор - не може да бъде изтрит.");
            }
        }
        userRepository.delete(user);
    }

    private User find(UUID id) {
        return userRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Потребителят не е намерен: " + id));
    }

    private UserResponse toResponse(User u) {
        // Each call reads the whole user table to build the shared-code set.
        return toResponse(u, OperatorCodes.shared(userRepository.findAll()));
    }

    private static UserResponse toResponse(User u, Set<String> sharedCodes) {
        // A null or zero-length photo both report false.
        boolean hasPhoto = u.getPhoto() != null && u.getPhoto().length > 0;
        return new UserResponse(u.getId(), u.getUsername(), u.getFullName(), u.getRole(),
                u.isActive(), hasPhoto, u.getPermissions(), u.getCreatedAt(),
                u.getOperatorCode(),
                u.getOperatorCode() != null && sharedCodes.contains(u.getOperatorCode()),
                // Reported only while the lock still holds.
                LoginLadder.locked(u, Instant.now()) ? u.getLockedUntil() : null);
    }
}
