package bg.market.user.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Тялото на заявка за вход: потребителско име и парола, и по желание
 * данните на компютъра, от който се влиза.
 */
public record LoginRequest(
        @NotBlank String username,
        @NotBlank String password,
        @Size(max = 64) String clientId,
        @Size(max = 200) String clientName) {

    /** Сглобява заявка за вход, без пратени данни за компютъра. */
    public LoginRequest(String username, String password) {
        this(username, password, null, null);
    }
}
