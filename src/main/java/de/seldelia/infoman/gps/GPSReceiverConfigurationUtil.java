package de.seldelia.infoman.gps;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the configuration keys of the GPS receiver for its operation modes.
 * <p>
 * The keys of the normal operation mode (0) are the classic ones with the
 * prefix "gps.", e.g. "gps.quality.hdopThreshold". The keys of the cold start
 * mode (1) carry the prefix "gps.coldstart.", like the other cold start
 * settings (e.g. "gps.coldstart.criteriasDuration"), e.g.
 * "gps.coldstart.quality.hdopThreshold".
 * </p>
 * 
 * @see GPSReceiver#setGPSOperationMode(int)
 */
final class GPSReceiverConfigurationUtil
{
    private static final Log log = LogFactory.getLog(GPSReceiverConfigurationUtil.class);

    /** operation mode: normal operation */
    static final int NORMAL_OPERATION_GPS_MODE = 0;

    /** operation mode: cold start */
    static final int COLD_START_GPS_MODE = 1;

    /** key prefix of the normal operation mode */
    static final String NORMAL_OPERATION_KEY_PREFIX = "gps.";

    /** key prefix of the cold start mode */
    static final String COLD_START_KEY_PREFIX = "gps.coldstart.";

    private GPSReceiverConfigurationUtil()
    {
        // static class
    }

    /**
     * Builds the configuration key of a setting for the given operation mode.
     * 
     * @param gpsMode the operation mode of the receiver: 0 normal, 1 cold start
     * @param keySuffix the mode independent part of the key, e.g.
     *            "quality.hdopThreshold"
     * @return the full configuration key
     * @throws IllegalArgumentException for an unknown operation mode
     */
    static String buildConfigurationKey(int gpsMode, String keySuffix)
    {
        String key;
        switch (gpsMode)
        {
            case NORMAL_OPERATION_GPS_MODE:
                key = NORMAL_OPERATION_KEY_PREFIX + keySuffix;
                break;
            case COLD_START_GPS_MODE:
                key = COLD_START_KEY_PREFIX + keySuffix;
                break;
            default:
                throw new IllegalArgumentException("unknown GPS operation mode: " + gpsMode);
        }
        if (log.isTraceEnabled())
        {
            log.trace("buildConfigurationKey(" + gpsMode + ", " + keySuffix + "): " + key);
        }
        return key;
    }
}
