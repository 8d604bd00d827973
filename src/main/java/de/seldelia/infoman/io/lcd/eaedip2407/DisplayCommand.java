package de.seldelia.infoman.io.lcd.eaedip2407;

import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds a command for the EA eDIP 240-7 display.
 */
public class DisplayCommand {

    private static final Log log = LogFactory.getLog(DisplayCommand.class);

    private static final byte ESC = 0x1b;

    private static final byte DC1 = 0x11;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Clears the display.
     */
    public void clearDisplay() {
        out.write(ESC);
        out.write((byte) 'D');
        out.write((byte) 'L');
    }

    /**
     * Draws a line from [x1, y1] to [x2, y2].
     *
     * @param x1 x coordinate of start, zero start left.
     * @param y1 y coordinate of start, zero start top.
     * @param x2 x coordinate of end, zero start left.
     * @param y2 y coordinate of end, zero start top.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {

        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer()
                    .append("drawLine() [").append(x1).append(",").append(y1).append("]->")
                    .append("[").append(x2).append(",").append(y2).append("]")
                    .toString());
        }

        out.write(ESC);
        out.write((byte) 'G');
        out.write((byte) 'D');
        out.write(x1);
        out.write(y1);
        out.write(x2);
        out.write(y2);
    }

    /**
     * Draws a rectangle from [x1, y1] to [x2, y2].
     *
     * @param x1 x coordinate of top left corner, zero start left.
     * @param y1 y coordinate of top left corner, zero start top.
     * @param x2 x coordinate of bottom right corner, zero start left.
     * @param y2 y coordinate of bottom right corner, zero start top.
     */
    public void drawRect(int x1, int y1, int x2, int y2) {
        out.write(ESC);
        out.write((byte) 'G');
        out.write((byte) 'R');
        out.write(x1);
        out.write(y1);
        out.write(x2);
        out.write(y2);
    }

    /**
     * @return A human readable representation of the command.
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("data", ByteUtils.toString(out.toByteArray()));
        return builder.toString();
    }

    protected byte checksum(byte[] cmd) {

        ByteUtils.toString(cmd);

        int sum = 0;

        for (int i = 0; i < cmd.length; i++) {
            sum += ByteUtils.byte2int(cmd[i]);
        }

        return (byte) (sum % 256);
    }

    /**
     * @return The bare command without the leading DC1, length and checksum.
     */
    protected byte[] getData() {
        return out.toByteArray();
    }


    /**
     * @return The full paket and ready to send with the length and checksum.
     */
    protected byte[] getPacket() {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        bout.write(DC1);

        bout.write(out.size());

        byte[] dat = out.toByteArray();
        bout.write(dat, 0, dat.length);

        byte[] rawMsg = bout.toByteArray();

        bout.write(checksum(rawMsg));

        return bout.toByteArray();
    }

}
