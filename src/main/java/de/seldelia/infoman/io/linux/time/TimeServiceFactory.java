/*
 * Reads the infoman.timesync property and returns a matching time service: gps gives
 * GPSTimeService, and ntp picks an interval-based or OpenNTP service by infoman.timesync.type.
 */
package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.InfomanPlattformServiceFactory;

import java.util.Properties;

public class TimeServiceFactory implements InfomanPlattformServiceFactory {
    /**
     * creates a TimeService instance depending on the given Properties
     *
     * @param properties
     * @return the TimeService
     * @throws Exception
     */
    public InfomanPlattformService create(Properties properties)
                                   throws Exception {
        // A missing key yields null, which matches neither literal below and so ends in the
        // exception.
        String type = properties.getProperty("infoman.timesync");

        if ("gps".equalsIgnoreCase(type)) {
            return new GPSTimeService();
        } else if ("ntp".equalsIgnoreCase(type)) {
            String ntpType = properties.getProperty("infoman.timesync.type");

            if ("interval".equalsIgnoreCase(ntpType)) {
                return new NTPIntervalTimeService();
            } else {
                // Any other or missing type value falls back here, so ntp alone already yields
                // this service.
                return new OpenNTPTimeService();
            }
        } else {
            throw new IllegalArgumentException("timeServce: " +
                                               "infoman.timesync value '" +
                                               type + "' is unkown");
        }
    }
}
