/*
 * Builds signed login tokens from an HMAC key made once from the configured secret. issueToken
 * writes the user's id as subject, the username, full name and stored role text as claims, and
 * issue and expiry times from one clock reading.
 */
package bg.market.user.security;

import bg.market.user.domain.User;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Издава подписаните token-и на влезлите потребители.
 */
@Service
public class JwtService {

    /**
     * jjwt rejects HMAC keys shorter than 256 bits, so a secret under 32 UTF-8 bytes stops this
     * bean from being created.
     */
    private final SecretKey key;
    private final long expirationMinutes;

    public JwtService(@Value("${jwt.secret}") String secret,
                      @Value("${jwt.expiration-minutes}") long expirationMinutes) {
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expirationMinutes = expirationMinutes;
    }

    /** Token, който носи това, което носи {@link AuthenticatedUser}. */
    public String issueToken(User user) {
        Instant now = Instant.now();
        // Both dates come from one now, so a 60-minute setting puts the expiry exactly 3600
        // seconds after issue.
        return Jwts.builder()
                .subject(user.getId().toString())
                .claim("username", user.getUsername())
                .claim("fullName", user.getFullName())
                .claim("role", user.getRole())
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(Duration.ofMinutes(expirationMinutes))))
                .signWith(key)
                .compact();
    }

    public long getExpirationMinutes() {
        return expirationMinutes;
    }
}
