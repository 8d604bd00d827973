package de.seldelia.infoman.io.linux.comm.firewall;

/**
 * Represents a firewall policy.
 *
 */
public final class FirewallPolicy {
    /**
     * Packet is accepted.
     */
    public static final int ACCEPT = 0;

    /**
     * Packet is dropped.
     */
    public static final int DROP = 1;

    /**
     * Packet is rejected.
     */
    public static final int REJECT = 2;

    /**
     * Packet is logged.
     */
    public static final int LOG = 3;

    /**
     * String representation of the constants.
     */
    public static final String[] POLICIES = new String[] { "ACCEPT", "DROP",
            "REJECT", "LOG" };

    /**
     * No instances of this class.
     */
    private FirewallPolicy() {
        super();
    }

    /**
     * @param policy
     * @return the id of the policy if the name is valid.
     */
    protected static int getPolicyId(String policy) {
        int result = -1;
        for (int i = 0; i < POLICIES.length; i++) {
            if (POLICIES[i].equalsIgnoreCase(policy)) {
                result = i;
                break;
            }
        }
        if (result == -1) {
            throw new IllegalArgumentException("invalid policy "
                    + policy);
        } else {
            return result;
        }
    }

    /**
     * @param policyId
     * @return the name of the policy if in a valid range.
     */
    protected static String getPolicyName(int policyId) {
        if (policyId < 0 || policyId >= POLICIES.length) {
            throw new IllegalArgumentException(
                    "policy id: " + policyId + " out of range");
        } else {
            return POLICIES[policyId];
        }
    }
}
