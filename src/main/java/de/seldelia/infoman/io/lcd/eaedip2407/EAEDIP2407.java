package de.seldelia.infoman.io.lcd.eaedip2407;

import de.seldelia.infoman.io.impl.BinaryProtocolImpl;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** do the communication with the <code>IOSystem</code>.
 */
public class EAEDIP2407 extends BinaryProtocolImpl {
    private static final Log log = LogFactory.getLog(EAEDIP2407.class);

    /** Acknowledge character. */
    protected static final byte ACK = 0x06;

    /** Create a new <i>IOSystem</i> interface. */
    public EAEDIP2407() {
        super(log);
    }

    /**
     * append the checksum (sum of all bytes modulo 256) to the command
     */
    public void addChecksum(ByteArrayOutputStream cmd) {
        byte cmdArr[] = cmd.toByteArray();
        int checksum  = 0;
        for (int i = 0; i < cmdArr.length; i++)
            checksum += cmdArr[i];
        cmd.write(checksum % 0x100);
    }

    /** close the device system. */
    public void close() {
        stopReading();
    }

    /** open the device system for use. */
    public void open() {
        startReading();
    }

    /**
     * write command to the display
     */
    public void writeDisplayCommand(DisplayCommand cmd) throws IOException {
        if (log.isDebugEnabled())
            log.debug("writeDisplayCommand() " + cmd);
        writeDisplayCommand(cmd.getPacket(), 0);
    }

    /**
     * write command to the display with retry.
     */
    protected void writeDisplayCommand(byte[] packet, int retryCounter) throws IOException {
        byte[] response = writeCommand(packet);
        if ((response.length != 1) || (response[0] != ACK)) {
            if (retryCounter < 2) {
                retryCounter++;
                writeDisplayCommand(packet, retryCounter);
            } else {
                log.warn("unexpected display response: '" + ByteUtils.toString(response) + "'");
                throw new IOException("unexpected display response: '" + ByteUtils.toString(response) + "'");
            }
        } else {
            log.debug("response: '" + ByteUtils.toString(response) + "'");
        }
    }
}
