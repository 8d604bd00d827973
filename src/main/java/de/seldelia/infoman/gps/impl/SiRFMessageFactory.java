/*
 * Builds SiRF binary command payloads. Each public method writes a message id byte and its fields
 * into a ByteArrayOutputStream, then wraps the bytes in a SiRFTransportMessage through
 * createTransportMessage. switchToNMEAProtocol fills a fixed sequence of two-byte slots from a map
 * keyed by record name, adds padding pairs and appends a big-endian baud rate. Mode, debug mode
 * and baud rate arguments are checked against fixed sets, and anything else is rejected with
 * IllegalArgumentException. The factory keeps no state between calls.
 */
package de.seldelia.infoman.gps.impl;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * implements SiRF Binary Protocol
 * <p>
 * factory pattern builder to encode wanted binary messages
 * </p>
 */
public class SiRFMessageFactory {

    private static final Log log = LogFactory.getLog(SiRFBinaryProtocol.class);

    public static final int SBAS_PRN_AUTO_MODE = 0;

    private static final int SBAS_MSG_ID = 0xAA;

    public static final int SBAS_MODE_TESTING = 0;
    public static final int SBAS_MODE_INTEGRITY = 1;

    public static final int SBAS_FLAG_USER_TIMEOUT = 0x01;
    public static final int SBAS_FLAG_USER_PRN = 0x08;

    private static final int STATIC_NAV_MSG_ID = 0x8F;

    private static final int POLL_SW_VERSION_MID = 0x84;

    private static final int SWITCH_TO_NMEA_MID = 0x81;
    public static final int ENABLE_NMEA_DEBUG_MSG = 0x00;
    public static final int DISABLE_NMEA_DEBUG_MSG = 0x01;

    public static final int DONT_CHANGE_NMEA_DEBUG_MSG = 0x02;

    /**
     * Every builder passes its finished payload through this method, so a subclass that overrides
     * it changes how all messages are wrapped.
     */
    public SiRFTransportMessage createTransportMessage(byte[] payload) {
        return new SiRFTransportMessage(payload);
    }

    public SiRFTransportMessage getSoftwareVersion() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The payload is exactly two bytes: the message id followed by a zero byte.
        out.write(POLL_SW_VERSION_MID);
        out.write(0x00);
        return createTransportMessage(out.toByteArray());
    }

    public SiRFTransportMessage setSBASParameters(int sbasPrn, int sbasMode, int flags) {
        if (sbasPrn != SBAS_PRN_AUTO_MODE) {
            if (sbasPrn < 120 && sbasPrn > 138) {
                throw new IllegalArgumentException("sbasPrn must be 0 or 120-138");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SBAS_MSG_ID);
        // Only the low byte of the PRN is written, and 0 selects automatic mode.
        out.write(sbasPrn & 0xFF);
        switch (sbasMode) {
        case SBAS_MODE_TESTING:
        case SBAS_MODE_INTEGRITY:
            out.write(sbasMode & 0xFF);
            break;
        default:
            throw new IllegalArgumentException("unkown sbasMode " + sbasMode);
        }
        // Flag bits may be combined, so setSBASParameters(0, SBAS_MODE_INTEGRITY,
        // SBAS_FLAG_USER_TIMEOUT | SBAS_FLAG_USER_PRN) yields the payload AA 00 01 09 00 00.
        out.write(flags & 0xFF);
        out.write(0x00); // static misc
        out.write(0x00); // reserved

        return createTransportMessage(out.toByteArray());
    }

    public SiRFTransportMessage setStaticNavigation(boolean enabled) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STATIC_NAV_MSG_ID);
        // The flag becomes a single byte: 0x01 when enabled and 0x00 when disabled.
        if (enabled) {
            out.write(0x01);
        } else {
            out.write(0x00);
        }
        return createTransportMessage(out.toByteArray());
    }

    /**
     * builds the message that switches the receiver to NMEA protocol with the given
     * record intervals, debug message mode and baudrate
     * 
     * @param recordConfigurations - record configurations
     * @param debugMode - could be ENABLE_NMEA_DEBUG_MSG, DISABLE_NMEA_DEBUG_MSG,
     *           DONT_CHANGE_NMEA_DEBUG_MSG
     * @param baudrate - the new baudrate
     * @return point to message with encoded byte[]
     */
    public SiRFTransportMessage switchToNMEAProtocol(Map recordConfigurations, int debugMode, int baudrate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SWITCH_TO_NMEA_MID);
        // The debug mode is checked before any record bytes are written, and each of the three
        // accepted values fits in one byte.
        switch (debugMode) {
        case ENABLE_NMEA_DEBUG_MSG:
        case DISABLE_NMEA_DEBUG_MSG:
        case DONT_CHANGE_NMEA_DEBUG_MSG:
            out.write(debugMode & 0xFF);
            break;
        default:
            throw new IllegalArgumentException("unkown NMEA Debug message mode " + debugMode);
        }
        // These calls fix each record's byte position in the payload, so reordering them shifts
        // every later field. A record missing from the map still takes up its two bytes.
        addRecordConfiguration(out, "GGA", recordConfigurations);
        addRecordConfiguration(out, "GLL", recordConfigurations);
        addRecordConfiguration(out, "GSA", recordConfigurations);
        addRecordConfiguration(out, "GSV", recordConfigurations);
        addRecordConfiguration(out, "RMC", recordConfigurations);
        addRecordConfiguration(out, "VTG", recordConfigurations);
        addRecordConfiguration(out, "MSS", recordConfigurations);

        // reserved set to 0
        out.write(0);
        // z bit always 1
        out.write(1);

        // ZDA follows a padding pair, which keeps it at its fixed position after the seven earlier
        // records.
        addRecordConfiguration(out, "ZDA", recordConfigurations);

        // reserved set to 0
        out.write(0);
        // z bit always 1
        out.write(1);

        // The rate is written high byte first, so 38400 (0x9600) becomes 0x96 0x00 and 9600
        // (0x2580) becomes 0x25 0x80. Only these five values are accepted, and all of them fit in
        // 16 bits.
        switch (baudrate) {
        case 2400:
        case 4800:
        case 9600:
        case 19200:
        case 38400:
            out.write((baudrate & 0xFF00) >> 8);
            out.write(baudrate & 0xFF);
            // Checking isTraceEnabled first avoids building the log string when trace logging is
            // off.
            if (log.isTraceEnabled()) {
                log.trace("baudrate: " + baudrate);
            }
            break;
        default:
            throw new IllegalArgumentException("unkown baudrate " + baudrate);
        }
        // A valid call produces 24 bytes: the id, the debug mode, eight record pairs, two padding
        // pairs and two baud-rate bytes.
        return createTransportMessage(out.toByteArray());
    }

    /**
     * Each call appends exactly two bytes. Map values must be NMEARecordConfiguration instances or
     * the cast throws ClassCastException, and a key mapped to null passes containsKey and then
     * fails with NullPointerException.
     */
    protected void addRecordConfiguration(ByteArrayOutputStream out, String recordName, Map recordConfigurations) {
        if (recordConfigurations.containsKey(recordName)) {
            NMEARecordConfiguration config = (NMEARecordConfiguration) recordConfigurations.get(recordName);
            // The interval is masked to its low byte, and the checksum setting follows as 1 or 0.
            out.write(config.getInterval() & 0xFF);
            if (config.isChecksum()) {
                out.write(1);
            } else {
                out.write(0);
            }
        } else {
            // A record missing from the map gets the same 0 then 1 pair that fills the padding
            // slots.
            out.write(0); // reserved
            out.write(1); // z bit always 1
        }
    }
}
