package de.seldelia.infoman.gps.impl;

import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.gps.VendorExtension;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements SiRF Binary Protocol as described in SiRF Binary Protocol Reference Manual
 * 
 * after switching on the module the binary protocos will be valid until the supply
 * will be turned off, so switch to the binary mode first and configure the interface to the 
 * wanted settings. After that the spezial application binary will be used until the GPS Shield 
 * will be resetted.
 * 
 */
public class SiRFBinaryProtocol implements VendorExtension {

    private static final Log log = LogFactory.getLog(SiRFMessageFactory.class);

    /**
     * used to read the response bytes
     */
    private SiRFResponseParser reader;

    /**
     * thread will be used parse the response of GPS Prozessor
     */
    private Thread binaryReaderThread;

    /**
     * Upper bound in milliseconds (30 s) that startBinaryReading waits for the reader thread to
     * signal it is running. After that the caller goes on regardless.
     */
    private static final long MAX_BINARY_READER_WAIT = 30000;

    /**
     * used messages factory
     */
    private final SiRFMessageFactory msgFactory = new SiRFMessageFactory();

    /** {@inheritDoc} */
    public void configure(GPSReceiver gpsReceiver, Properties configuration) throws IOException {
        log.trace("configure()");
        // Order matters: the serial port gets the operation baudrate before the reader starts, and
        // the reader runs before any command is written so replies are consumed while commands are
        // sent. The reader is stopped only at the end.
        switchToBinaryMode(gpsReceiver, configuration);
        startBinaryReading(gpsReceiver);

        getSoftwareVersion(gpsReceiver);
        configureSBAS(gpsReceiver, configuration);
        configureNMEARecord(gpsReceiver, configuration);

        // Only sets the stop flag. The reader thread ends after its current blocking read returns.
        stopBinaryReader();
        log.trace("configure() - done");
    }

    /**
     * sends message to GPS receiver to configure the NMEA Records specified
     * in configuration
     * 
     * @param gpsReceiver - GPS receiver device
     * @param configuration - hardware configuration 
     * @throws IOException - if writing fails
     */
    public void configureNMEARecord(GPSReceiver gpsReceiver, Properties configuration) throws IOException {
        log.trace("configureNMEARecord");
        // Keyed by record name, so a name repeated in gps.recordConfig keeps only its last
        // interval.
        Map recordConfigurations = new HashMap();
        String[] values = ConfigParserUtil.getStringArray(configuration, "gps.recordConfig");
        for (int index = 0; index < values.length; index++) {
            // Each entry is "NAME interval" separated by whitespace, and null or blank entries are
            // skipped. A missing interval throws NoSuchElementException and a non-numeric one
            // throws NumberFormatException; both leave this method.
            if (values[index] != null && !values[index].trim().equals("")) {
                StringTokenizer tokens = new StringTokenizer(values[index].trim());
                String recordName = tokens.nextToken().trim();
                int interval = Integer.parseInt(tokens.nextToken().trim());
                NMEARecordConfiguration record = new NMEARecordConfiguration();
                record.setRecordName(recordName);
                record.setInterval(interval);
                recordConfigurations.put(record.getRecordName(), record);
            }
        }

        // Same key and default as switchToBinaryMode, so both use the same baudrate when the key
        // is unset.
        int baudrate =
            Integer.parseInt(configuration.getProperty("gps.operationBaudrate", Integer.toString(38400)).trim());
        SiRFTransportMessage msg =
            msgFactory.switchToNMEAProtocol(recordConfigurations, SiRFMessageFactory.DONT_CHANGE_NMEA_DEBUG_MSG,
                    baudrate);
        // A failed write is only logged, so configure goes on with the next step.
        try {
            gpsReceiver.writeVendorSpecificCmd(msg.toByteArray());
        } catch (IOException ex) {
            log.error("runs during switch to nmea mode into", ex);
        }
    }

    /**
     * configures SBAS Parameters
     * 
     * @param gpsReceiver - GPS receiver device
     * @param configuration - hardware configuration 
     */
    public void configureSBAS(GPSReceiver gpsReceiver, Properties configuration) {
        // SBAS is left untouched unless gps.sbas parses as true.
        if (ConfigParserUtil.parseBoolean(configuration.getProperty("gps.sbas", "false"))) {
            String prnStr = configuration.getProperty("gps.sbas.prn", "auto").trim();
            int prn;
            // "auto" in any letter case maps to the auto PRN constant. Anything else must be an
            // integer or NumberFormatException is thrown.
            if (prnStr.equalsIgnoreCase("auto")) {
                prn = SiRFMessageFactory.SBAS_PRN_AUTO_MODE;
            } else {
                prn = Integer.parseInt(prnStr);
            }
            // Mode defaults to 1 and flags to 0 when the keys are absent.
            int mode = Integer.parseInt(configuration.getProperty("gps.sbas.mode", Integer.toString(1)).trim());
            int flags = Integer.parseInt(configuration.getProperty("gps.sbas.flags", Integer.toString(0)).trim());
            SiRFTransportMessage msg = msgFactory.setSBASParameters(prn, mode, flags);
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
     * sends message to GPS receiver to ask for software version
     * 
     * @param gpsReceiver - GPS receiver device
     * @throws IOException - if writing fails
     */
    public void getSoftwareVersion(GPSReceiver gpsReceiver) throws IOException {
        log.trace("getSoftwareVersion()");
        SiRFTransportMessage msg = msgFactory.getSoftwareVersion();
        try {
            gpsReceiver.writeVendorSpecificCmd(msg.toByteArray());
        } catch (IOException ex) {
            log.error("runs during switch to nmea mode into", ex);
        }
        log.trace("getSoftwareVersion() - done");
    }

    /**
     * starts a thread to read the response from GPS receiver
     * 
     * @param gpsReceiver - GPS receiver device
     * @throws IOException - if writing fails
     */
    public void startBinaryReading(GPSReceiver gpsReceiver) throws IOException {
        reader = new SiRFResponseParser();
        reader.setInputStream(gpsReceiver.getInputStream());
        binaryReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), reader);
        // Daemon, so a reader still blocked in read does not keep the JVM alive.
        binaryReaderThread.setDaemon(true);

        try {
            // The lock is taken before start. run() needs the same monitor to call notifyAll and
            // gets it only once wait releases it, so the notification cannot be missed. If it
            // never comes, wait returns after MAX_BINARY_READER_WAIT.
            synchronized (reader) {
                binaryReaderThread.start();
                reader.wait(MAX_BINARY_READER_WAIT);
            }
        } catch (InterruptedException ex) {
            log.error("startBinaryReading() runs into", ex);
        }
    }

    /**
     * stops the thread to read the response from GPS receiver
     */
    public void stopBinaryReader() {
        // Does nothing if the reader was never started.
        if (reader != null) {
            reader.stop();
        }
    }

    /**
     * this will switch to binary mode, that means a new serial protocol will be used.
     * After that the baudrate will change also. This is the operational state.
     * 
     * @param gpsReceiver - device to use
     * @param configuration - hardware configuration 
     * @throws IOException - if writing fails
     */
    public void switchToBinaryMode(GPSReceiver gpsReceiver, Properties configuration) throws IOException {
        log.trace("switchToBinaryMode()");

        // at first switch serial port to 38400 baud
        int operationBaudrate =
            Integer.parseInt(configuration.getProperty("gps.operationBaudrate", Integer.toString(38400)).trim());
        // Only the local serial port setting changes here; no message is sent to the receiver.
        gpsReceiver.setNMEASerialPort(operationBaudrate, 0);

        log.trace("switchToBinaryMode() - done");
    }
}
