package de.seldelia.infoman.gps.impl;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a factory to create valid UBX binary protocol messages.
 */
public class UBXMessageFactory {
    /* common logging interface */
    private static final Log log = LogFactory.getLog(UBXMessageFactory.class);

    /* constant for auto mode detection of PRN */
    public static final int SBAS_PRN_AUTO_MODE = 0;

    /* message-IDs -------------------------------------------------------- */

    /**
     * Set SBAS parameters (aka Config SBAS).<br>
     * 
     * <p>
     * This message is used to set the SBAS mode to operate in.
     * </p>
     */
    protected static final byte[] SBAS_CFG_MESSAGE_ID = new byte[] { (byte) 0x06, (byte) 0x16 };

    /** sbas mode: testing */
    public static final int SBAS_MODE_TESTING = 0x0;

    /** sbas mode: integrity */
    public static final int SBAS_MODE_INTEGRITY = 0x1;

    /** sbas flags: timeout */
    public static final int SBAS_FLAG_USER_TIMEOUT = 0x01;

    /** sbas flags: prn */
    public static final int SBAS_FLAG_USER_PRN = 0x08;

    /** constant for STATIC_NAV */
    private static final int STATIC_NAV_MSG_ID = 0x8f;

    /** constant for POLL_SW_VERSION */
    private static final int POLL_SW_VERSION_MID = 0x84;

    public UBXMessageFactory() {
        super();
    }

    /**
     * Creates the transport message with given payload and message id
     * 
     * @param payload
     *            payload to be used
     * @param messageId
     *            message id to be used
     * 
     * @return the create message
     */
    public UBXTransportMessage createTransportMessage(byte[] payload, byte[] messageId) {
        return new UBXTransportMessage(payload, messageId);
    }

    /**
     * Creates the transport message to issue a poll SW VERSION command.
     * 
     * @return the create message
     */
    public UBXTransportMessage getSoftwareVersion() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The poll id and subfunction travel as payload, while the UBX message id is two zero
        // bytes.
        out.write(POLL_SW_VERSION_MID); // message id
        out.write(0x00); // subfunction

        return this.createTransportMessage(out.toByteArray(), new byte[2]);
    }

    /**
     * Creates the transport message to issue a set SBAS parameter command.
     * 
     * @param sbasPrn
     *            PRN value (0 or 120-138)
     * @param sbasMode
     *            SBAS mode, testing or integrity
     * @param flags
     *            SBAS flags
     * 
     * @return the create message
     */
    public UBXTransportMessage setSBASParameters(int sbasPrn, int sbasMode, int flags) {
        if ((sbasPrn != SBAS_PRN_AUTO_MODE) && ((sbasPrn < 120) && (sbasPrn > 138))) {
            throw new IllegalArgumentException("sbasPrn must be 0 or 120-138");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits, so the PRN must fit in one byte.
        out.write(sbasPrn);

        // Only testing (0) and integrity (1) are accepted; any other mode throws.
        switch (sbasMode) {
        case SBAS_MODE_TESTING:
        case SBAS_MODE_INTEGRITY:
            out.write(sbasMode);
            break;
        default:
            throw new IllegalArgumentException("unkown sbasMode " + sbasMode);
        }

        /* flag */
        out.write(flags & 0x000000FF); // get lowest byte
        /* reserved */
        out.write(0);
        /* reserved */
        out.write(0);

        // The payload is 5 bytes: PRN, mode, flags and two zero reserved bytes.
        return this.createTransportMessage(out.toByteArray(), SBAS_CFG_MESSAGE_ID);
    }

}
