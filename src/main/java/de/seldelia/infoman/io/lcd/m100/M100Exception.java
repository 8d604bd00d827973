package de.seldelia.infoman.io.lcd.m100;

import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exception für Kommunikationsfehler mit dem Display
 */
public class M100Exception extends IOException {

    private final static Log log =
            LogFactory.getLog(M100Exception.class);

    /**
     * Mapping ErrorCode zu Text.
     * Kommen aus einem Properties-File
     */
    private static Properties errorMsgs;

    /**
     * das Kommando, welches das LCD zum Error
     * gebracht hat
     */
    byte[] command;
    byte[] answer;

    /**
     * Error code, der dem Exception-Text zugesetzt wird.
     * Als Mapping gibt es ein Properties-File.
     */
    int errorCode;

    /**
     * erzeugt eine Exception nachdem ein NAK empfangen wurde.
     *
     * @param command - das Kommando der TX
     * @param answer - die Antwort der RX
     * @param errorCode - Error code der RX
     */
    public M100Exception(byte[] command, byte[] answer, int errorCode) {
        super("NAK");
        this.command = command;
        this.answer  = answer;
        this.errorCode = errorCode;
    }

    /**
     * liefert den Text für einen ErrorCode
     * @param errorCode zu übersetzender Fehler-Code
     * @return Beschreibung des Fehlercodes
     */
    public static String errorCodeToString(int errorCode) {

        if (null == errorMsgs) {
            try {
                errorMsgs = new Properties();
                InputStream in = M100Exception.class.getResourceAsStream("m100-errorCodes.properties");
                errorMsgs.load(in);

            } catch (Exception e) {
                log.error("runs during load error messages into", e);
            }
        }

        return StringUtils.trimToEmpty(errorMsgs.getProperty(Integer.toString(errorCode)));
    }

    /**
     * get Part des Fehlercodes in menschenlesbarer From
     */
    public String getMessage() {
        StringBuffer sb = new StringBuffer(super.getMessage());
        sb.append(" err: ");
        sb.append(Integer.toString(errorCode));
        sb.append(": ");
        sb.append(errorCodeToString(errorCode));
        sb.append(" command: ");
        sb.append(ByteUtils.toHexString(command));
        sb.append(" answer: ");
        sb.append(ByteUtils.toHexString(answer));
        return sb.toString();
    }
}
