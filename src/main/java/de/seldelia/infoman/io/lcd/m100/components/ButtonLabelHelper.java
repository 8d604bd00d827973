package de.seldelia.infoman.io.lcd.m100.components;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ButtonLabelHelper {

    private final static Log log =
        LogFactory.getLog(ButtonLabelHelper.class);

    public final static int ALIGN_LEFT   = 0;
    public final static int ALIGN_CENTER = 1;
    public final static int ALIGN_RIGHT  = 2;

    private final static char POINTERSIGN = '^';

    /**
     * Button Zuordung mit Text und Position
     * 6 Buttons: <b>F1</b> <b>F2</b> <b>F3</b> <b>F4</b> <b>F5</b> <b>F6</b>
     */
    class ButtonSettings {

        /**
         * der Text, der über dem Button angezeigt wird
         */
        String text;

        /**
         * enabled entspricht dem Text mit Haltenden Klammern
         * <ul>
         *  <li><b>false</b>der Text wird ohne Klammern ausgegen</li>
         *  <li><b>true</b>der Text wird mit Klammern ausgegen</li>
         * </ul>
         */
        boolean enabled;

        /**
         * Postion des Texts
         * <ul>
         *  <li><b>ALIGN_LEFT(0)</b> linke seite</li>
         *  <li><b>ALIGN_CENTER(1)</b> mitte zentriert</li>
         *  <li><b>ALIGN_RIGHT(2)</b> rechte seite</li>
         * </ul>
         */
        int alignement;

        ButtonSettings(String text, int alignement, boolean enabled) {
            this.text = text;
            this.alignement = alignement;
            this.enabled = enabled;
        }

        public String toString() {
            ToStringBuilder sb = new ToStringBuilder(this);
            sb.append("text", text);
            sb.append("alignement", alignement);
            sb.append("enabled", enabled);
            return sb.toString();
        }

        /**
         * postion des Keys muss einer von folgen sein
         * <ul>
         *  <li><b>ALIGN_LEFT(0)</b> linke seite</li>
         *  <li><b>ALIGN_CENTER(1)</b> mitte zentriert</li>
         *  <li><b>ALIGN_RIGHT(2)</b> rechte seite</li>
         * </ul>
         * @return one of ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
         */
        int getAlignement() {
            return alignement;
        }

        String getButtonText() {
            return text;
        }
    }

    /**
     * stare der Label für die 6 Funktiontasten<br>
     * die Datastruktur wird nur durch add und clear beeinflusst
     */
    private final Map keyMap = new HashMap(6);

    /**
     * default Fontsize items per dislay row.
     */
    private int fontSize = 8;

    public ButtonLabelHelper() {
        super();
    }

    /**
     * fügt eine Taste hinzu, das Label wird ohne brackets angezeigt
     * @param key Keycode der Funktionstaste (F1-F6)
     * @param label Label auf des Taste
     * @param align Alignement der Taste
     */
    public void add(int key, String label, int align) {
        add(key, label, align, false);
    }

    /**
     * fügt eine Taste hinzu
     * @param key Keycode der Funktionstaste (F1-F6)
     * @param label Label auf des Taste
     * @param align Alignement der Taste
     * @param enabled
     *   <ul>
     *   <li><code>false</code> ohne brackets</li>
     *   <li><code>true</code> mit bracket</li>
     *   </ul>
     */
    public void add(int key, String label, int align, boolean enabled) {
        this.keyMap.put(new Integer(key), new ButtonSettings(label, align, enabled));
        return;
    }

    public void clear() {
        keyMap.clear();
    }

    public ButtonDescription getButtonDescription() {

        int cursorposition = 0;
        int textPosition = 0;
        char [] tempBuffer = null;
        if (log.isTraceEnabled()) {
            Iterator itSet= keyMap.entrySet().iterator();
            while(itSet.hasNext()) {
                Map.Entry entry = (Map.Entry)itSet.next();
                log.trace("key: "+entry.getKey()+" "+entry.getValue());
            }
        }
        char [] charRowLabel = new char[fontSize * 5 - 1];
        char [] charRowIndicators = new char[fontSize * 5 - 1];
        /*
         * default Text mit leerzeichen füllen
         */
        Arrays.fill(charRowIndicators, ' ');
        Arrays.fill(charRowLabel, ' ');


        /*
         * calculiere Position der Buttontext,
         * die Tasten F1 (Keycode 112) bis F6 liegen 7 Zeichen auseinander
         */
        for (int i=0;i <= 5; i++) {
            ButtonSettings button;
            Object key = new Integer(112+i);

            // ist die Taste vorhaden?
            if (keyMap.containsKey(key)) {
                button = (ButtonSettings)keyMap.get(key);
                switch (button.alignement) {
                case ALIGN_LEFT  :
                    cursorposition = 0 + 7*i;
                    tempBuffer = getButtonLabel(button);
                    textPosition = cursorposition;
                    break;
                case ALIGN_CENTER:
                    cursorposition = 1+i*7;
                    if (i!=0) cursorposition++;
                    tempBuffer = getButtonLabel(button);
                    textPosition = cursorposition - tempBuffer.length/2+1;

                    if (i==0) textPosition--;
                    break;
                case ALIGN_RIGHT :
                    cursorposition = 4 + i*7;
                    if (cursorposition > charRowLabel.length-1)
                        cursorposition=charRowLabel.length-1;

                    tempBuffer = getButtonLabel(button);
                    textPosition = cursorposition-tempBuffer.length+1;
                    break;
                }

                /*
                 * denkt gar nicht daran -1 zu werdem
                 */
                if (textPosition < 0) textPosition = 0;

                /*
                 * Zeiger einsetzen
                 */
                charRowIndicators[cursorposition] = POINTERSIGN;

                /*
                 * speichere den Text auf der Labelzeile
                 */
                for (int j=0;j<tempBuffer.length;j++) {
                    if (textPosition+j > charRowLabel.length-1) {
                        textPosition--;
                    }
                    charRowLabel[textPosition+j] = tempBuffer[j];
                }
            }
        }

        String rowLabel = new String(charRowLabel);
        String rowIndicators = new String(charRowIndicators);
        ButtonDescription buttonDescription = new ButtonDescription(rowLabel, rowIndicators);
        return buttonDescription;
    }

    /**
     * liefert den Buttonlabel, wenn enabled mit eckigen Klammern
     * @param buttonSettings Button
     * @return char Array
     */
    private char[] getButtonLabel(ButtonSettings buttonSettings) {
        if (buttonSettings.enabled) {
            StringBuffer sb = new StringBuffer("[");
            sb.append(buttonSettings.text);
            sb.append("]");
            return sb.toString().toCharArray();
        } else {
            return buttonSettings.text.toCharArray();
        }
    }

    public class ButtonDescription {

        /**
         * Text + Fillup bis Zeilenende
         */
        String labelText;

        /**
         * Tag-Text + Fillup bis Zeilenende
         */
        String tagText;

        public ButtonDescription(String labelText, String tagText) {
            this.labelText = new String(labelText);
            this.tagText = new String(tagText);
        }

        public String getLabelText() {
            return labelText;
        }

        public String getTagText() {
            return tagText;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("\"");
            sb.append(labelText);
            sb.append("\",\"");
            sb.append(tagText);
            sb.append("\"");
            return sb.toString();
        }
    }
}
