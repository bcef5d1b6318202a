package bg.market.user.service;

/**
 * Thrown when a WMS role is assigned at a site the WMS gate does not allow.
 * A distinct type, so handlers can match it apart from other argument errors.
 */
public class WmsRoleRefusedException extends IllegalArgumentException {

    /**
     * Being an IllegalArgumentException, it is still caught by handlers for that type.
     */
    public WmsRoleRefusedException() {
        super("Ролята е само за складова инсталация с лиценз WMS.");
    }
}
