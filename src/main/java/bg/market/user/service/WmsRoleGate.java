package bg.market.user.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Decides who may be handed the two WMS roles, DRIVER and STORE: only a site
 * whose {@code wms.file} allows it.
 */
@Component
public class WmsRoleGate {

    static final Set<String> WMS_ROLES = Set.of("DRIVER", "STORE");

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String file;

    /**
     * The empty default means that with no wms.file property the gate refuses.
     */
    public WmsRoleGate(@Value("${wms.file:}") String file) {
        this.file = file;
    }

    public static boolean isWmsRole(String role) {
        return WMS_ROLES.contains(role);
    }

    /**
     * Read per call. Anything that stops the gate answering refuses.
     */
    public boolean allowed() {
        // The file is read on every call, so edits take effect without a restart.
        if (file == null || file.isBlank()) {
            return false;
        }
        try {
            JsonNode decision = JSON.readTree(
                    Files.readString(Path.of(file), StandardCharsets.UTF_8));
            // Allowed when the file sets `wmsAllowed` or `dev` to true.
            return (decision.path("wmsAllowed").isBoolean()
                    && decision.path("wmsAllowed").asBoolean())
                    || (decision.path("dev").isBoolean()
                    && decision.path("dev").asBoolean());
        } catch (IOException | RuntimeException anything) {
            return false;
        }
    }

    public void check(String role) {
        // Roles outside DRIVER and STORE always pass.
        if (isWmsRole(role) && !allowed()) {
            throw new WmsRoleRefusedException();
        }
    }
}
