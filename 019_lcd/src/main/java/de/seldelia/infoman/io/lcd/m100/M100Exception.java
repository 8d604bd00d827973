/*
 * An IOException raised when an M100 command is refused ("NAK"), carrying the command bytes, the
 * reply bytes and an error code. Code texts come from a properties resource next to the class,
 * loaded into one shared static table on first lookup.
 */
package de.seldelia.infoman.io.lcd.m100;

import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class M100Exception extends IOException {

    private static final Log log = LogFactory.getLog(M100Exception.class);

    private static Properties errorMsgs = null;

    byte[] command;

    byte[] answer;

    int errorCode;

    public M100Exception(byte[] compositeCommand, byte[] composites, int errorCode) {
        super("NAK");
        command = compositeCommand;
        answer = composites;
        this.errorCode = errorCode;
    }

    /**
     * Liefert ein String für den gesetzten Fehlercode zurück.
     */
    public static String errorCodeToString(int errorCode) {

        if (errorMsgs == null) {

            InputStream in = null;

            // The table is created before loading, so a failed load leaves it empty rather than
            // null, and later calls neither retry nor fail.
            try {
                errorMsgs = new Properties();
                in = M100Exception.class.getResourceAsStream("m100-errorCodes.properties");
                errorMsgs.load(in);
            } catch (Exception ex) {
                log.error("runs during load error messages into", ex);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        // Keys are decimal codes, e.g. code 5 reads key "5"; an absent key gives "".
        return StringUtils.trimToEmpty(errorMsgs.getProperty(Integer.toString(errorCode)));
    }

    /**
     * Builds "NAK err: <code>: <text> command: <hex> answer: <hex>", with both byte arrays in hex
     * form.
     */
    public String getMessage() {
        StringBuffer ret = new StringBuffer(super.getMessage());
        ret.append(" err: ");
        ret.append(Integer.toString(errorCode));
        ret.append(": ");
        ret.append(errorCodeToString(errorCode));
        ret.append(" command: ");
        ret.append(ByteUtils.toHexString(command));
        ret.append(" answer: ");
        ret.append(ByteUtils.toHexString(answer));
        return ret.toString();
    }
}
