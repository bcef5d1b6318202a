package bg.market.user.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Служител. Ролята се пази като текст, за да оцелее и роля от по-нова версия.
 */
@Entity
@Table(name = "users")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class User {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(unique = true)
    private String username;

    private String passwordHash;

    /** Дължината на паролата; не се пази в базата. */
    @Transient
    private Integer passwordLength;

    private String fullName;

    private String role;

    private boolean active;

    /** Допълнителни разрешения над тези на ролята. */
    private String permissions;

    @CreationTimestamp
    private Instant createdAt;

    /** Кодът на оператора (до 4 знака). */
    private String operatorCode;

    @Lob
    private byte[] photo;

    private String photoContentType;

    private Integer failedAttempts;

    private Integer lockStep;

    private Instant lockedUntil;

    /** Ролята като {@link UserRole}, или {@code null}, ако тази версия не я познава. */
    public UserRole knownRole() {
        return Arrays.stream(UserRole.values()).filter(r -> r.name().equals(role)).findFirst().orElse(null);
    }
}
