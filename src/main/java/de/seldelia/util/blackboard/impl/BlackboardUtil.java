package de.seldelia.util.blackboard.impl;

import de.seldelia.infoman.util.blackboard.Blackboard;

/**
 * Holds the blackboard of the running unit, so that classes that are not
 * handed the blackboard (communication channels, kernel utilities) can reach it.
 * The start sets it once, before the communication is set up.
 */
public class BlackboardUtil {

    private static Blackboard blackboard;

    private BlackboardUtil() {
    }

    /**
     * Sets the blackboard of the unit.
     *
     * @param aBlackboard the blackboard
     */
    public static void setBlackboard(Blackboard aBlackboard) {
        blackboard = aBlackboard;
    }

    /**
     * Returns the blackboard of the unit.
     *
     * @return the blackboard or <code>null</code> if it is not set yet
     */
    public static Blackboard getBlackboard() {
        return blackboard;
    }
}
