package de.seldelia.infoman.io.linux.comm.channel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper for the error handling of communication channels.
 * <p>
 * Channels and the communication manager count the communication errors in a row. A workaround
 * (reassociate, disconnect, reset of the hardware, shutdown) is configured with a number of errors:
 * it is due each time the error counter reaches a multiple of that number, i.e. after n, 2n, 3n ...
 * errors. A number of 0 or less means the workaround is not configured.
 * </p>
 */
public final class ChannelUtil {

    /** logger of the class */
    private static final Log log = LogFactory.getLog(ChannelUtil.class);

    /**
     * Prevent instantiation.
     */
    private ChannelUtil() {
    }

    /**
     * Tells whether a workaround has to be executed now.
     *
     * @param errorCounter number of communication errors counted so far
     * @param errorsBeforeWorkaround number of errors after which the workaround is due,
     *                               <code>&lt;= 0</code> if the workaround is not configured
     * @return <code>true</code> if the error counter has reached a multiple of
     *         <code>errorsBeforeWorkaround</code>; otherwise <code>false</code>
     */
    public static boolean isWorkaroundNecessary(final int errorCounter, final int errorsBeforeWorkaround) {
        final boolean necessary = errorsBeforeWorkaround > 0 && errorCounter > 0
                && errorCounter % errorsBeforeWorkaround == 0;
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("isWorkaroundNecessary(").append(errorCounter).append(", ")
                    .append(errorsBeforeWorkaround).append("): ").append(necessary).toString());
        }
        return necessary;
    }
}
