package de.seldelia.infoman.gps;

import java.io.IOException;
import java.util.Properties;

/**
 * <b>ATTENTION:</b><br>
 * This should only be used for the configuration of non standard parameters
 * (i.e. vendor specific settings),
 * but not for calling the GPSReceiver.setRS232xxx methods.
 */
public interface VendorExtension {
    /**
     * Configure the GPS receiver with given properties.
     */
    public void configure(GPSReceiver gpsReceiver, Properties configuration) throws IOException;
}
