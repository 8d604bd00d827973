package de.seldelia.infoman.gps.impl;

import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.gps.VendorExtension;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple object representing the UBX Binary Protocol extension for the GPS receiver.
 */
public class UBXBinaryProtocol implements VendorExtension {
    /*
     * initialize logging interface
     */
    private static final Log log = LogFactory.getLog(UBXBinaryProtocol.class);

    /** time to wait until binary reader thread is stopped */
    private static final long MAX_BINARY_READER_WAIT = 30000L; // ms

    /** created message factory for UBX binary protocol */
    private final UBXMessageFactory msgFactory = new UBXMessageFactory();

    /** the binary response parser and analyzer object */
    private SiRFResponseParser reader;

    /** the binary reader thread */
    private Thread binaryReaderThread;

    /* implement interface "VendorExtension" ----------------------------- */

    /**
     * @see VendorExtension#configure(GPSReceiver, Properties)
     */
    public void configure(GPSReceiver gpsReceiver, Properties configuration) throws IOException {
        log.trace("configure()");

        configureSBAS(gpsReceiver, configuration);

        log.trace("configure() - done");
    }

    /**
     * Configures SBAS settings.
     * 
     * @param gpsReceiver
     *            the GPS receiver where to configure SBAS
     * @param configuration
     *            configuration of GPS receiver
     */
    public void configureSBAS(GPSReceiver gpsReceiver, Properties configuration) {
        boolean isSbasEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("gps.sbas", "false"));

        if (isSbasEnabled) {
            int sbasPRN;
            String desiredSBASPRN = configuration.getProperty("gps.sbas.prn", "auto").trim();
            if (desiredSBASPRN.equalsIgnoreCase("auto")) {
                sbasPRN = 0;
            } else {
                sbasPRN = Integer.parseInt(desiredSBASPRN);
            }
            int sbasMode = Integer.parseInt(configuration.getProperty("gps.sbas.mode", Integer.toString(1)).trim());
            int sbasFlags = Integer.parseInt(configuration.getProperty("gps.sbas.flags", Integer.toString(0)).trim());

            UBXTransportMessage msg = this.msgFactory.setSBASParameters(sbasPRN, sbasMode, sbasFlags);
            try {
                gpsReceiver.writeVendorSpecificCmd(msg.toByteArray());
                log.debug("SBAS configured");
            } catch (IOException ex) {
                log.error("runs during configure SBAS into", ex);
            }
        } else {
            log.trace("SBAS not configured");
        }
    }

    /**
     * Gets the software version of the receiver.
     * 
     * @param gpsReceiver
     *            the GPS receiver
     * 
     * @throws IOException
     *             in case of failure during device command execution or communication
     */
    public void getSoftwareVersion(GPSReceiver gpsReceiver) throws IOException {
        log.trace("getSoftwareVersion()");

        UBXTransportMessage msg = this.msgFactory.getSoftwareVersion();
        try {
            gpsReceiver.writeVendorSpecificCmd(msg.toByteArray());
        } catch (IOException ex) {
            log.error("runs during switch to nmea mode into", ex);
        }

        log.trace("getSoftwareVersion() - done");
    }

    /**
     * @see VendorExtension#startBinaryReading(GPSReceiver)
     */
    public void startBinaryReading(GPSReceiver gpsReceiver) throws IOException {
    }

    /**
     * Stops the binary reader thread.
     */
    public void stopBinaryReader() {
        if (this.reader != null) { // is reader instantiated?
            this.reader.stop();
        }
    }
}
