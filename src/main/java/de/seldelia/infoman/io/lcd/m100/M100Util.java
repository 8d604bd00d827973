package de.seldelia.infoman.io.lcd.m100;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class M100Util {

    private final static Log log =
        LogFactory.getLog(M100Util.class);

    /**
     * löscht die Anzeige, bei einem Fehler wird es einmal wiederholt
     * @param m100
     */
    public static void clearDisplayQuietly(M100 m100) {
        try {
            m100.clearDisplay();
        } catch (Exception e1) {
                try {
                    m100.clearDisplay();
                } catch (Exception e2) {
                    log.error("runs into", e1);
                }
        }
    }

    /**
     * get KeyCode für Function-Keys
     * @param index Bezug auf den Function-Index f1, f2, f3,..., f6
     * @return int Keycode
     */
    public static int getFKey(int index) {
        switch (index) {
        default : throw new IllegalArgumentException("unkown key index");

        case 1: return 112;
        case 2: return 113;
        case 3: return 114;
        case 4: return 115;
        case 5: return 116;
        case 6: return 117;
        }
    }

    /**
     * get KeyCode für keyName
     * @param keyName
     * @return Keycode
     */
    public static int getKey(String keyName) {
        try {
            Field keyCode = M100.class.getField(keyName);
            return keyCode.getInt(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("unkown display key '"+keyName+"': "+
                    e.getClass().getName()+":"+e.getMessage());
        }
    }

    /**
     * Keycodes 112 bis 117 sind die Funktionstasten F1 bis F6
     */
    public static boolean isFunctionKey(int keyNumber) {
        return (keyNumber >= 112 && keyNumber <= 117);
    }
}
