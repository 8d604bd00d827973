package de.seldelia.infoman.io.lcd.m100;

import java.io.IOException;

public interface M100 {

    public static final byte VK_RETURN = 13;

    public static final byte VK_LEFT = 37;

    public static final byte VK_UP = 38;

    public static final byte VK_RIGHT = 39;

    public static final byte VK_DOWN = 40;

    public static final byte VK_NUMPAD0 = 96;

    public static final byte VK_NUMPAD1 = 97;

    public static final byte VK_NUMPAD2 = 98;

    public static final byte VK_NUMPAD3 = 99;

    public static final byte VK_NUMPAD4 = 100;

    public static final byte VK_NUMPAD5 = 101;

    public static final byte VK_NUMPAD6 = 102;

    public static final byte VK_NUMPAD7 = 103;

    public static final byte VK_NUMPAD8 = 104;

    public static final byte VK_NUMPAD9 = 105;

    public static final byte VK_F1 = 112;

    public static final byte VK_F2 = 113;

    public static final byte VK_F3 = 114;

    public static final byte VK_F4 = 115;

    public static final byte VK_F5 = 116;

    public static final byte VK_F6 = 117;

    public static final int LED_ON = 1;

    public static final int LED_OFF = 0;

    public static final int LED_BLINK = 2;

    public static final int LED_BLINK_FAST = 4;

    public static final int FONT_SIZE_NORMAL8 = 0;

    public static final int FONT_SIZE_BOLD8 = 1;

    public static final int FONT_SIZE_BOLDITALIC8 = 3;

    public static final int FONT_SIZE_NORMAL10 = 4;

    public static final int FONT_SIZE_BOLD10 = 5;

    public static final int FONT_SIZE_BOLDITALIC10 = 7;

    public static final int FONT_SIZE_NORMAL12 = 8;

    public static final int FONT_SIZE_BOLD12 = 9;

    public static final int FONT_SIZE_BOLDITALIC12 = 11;

    /**
     * Reset the M100
     * 
     * @throws IOException
     */
    public void reset() throws IOException;

    /**
     * Set the backlight level
     * 
     * @param level
     *                0 backlight off
     *                1 backlight default
     *                2 - 255 backlight maximum
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void setBacklight(int level) throws IOException;

    /**
     * Set display contrast
     * 
     * @param level
     *                0 contrast low
     *                1 contrast default
     *                2 - 63 contrast high
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void setContrast(int level) throws IOException;

    /**
     * Activate/deactivate the buzzer
     * 
     * @param duration
     *                The buzzer will sound for 'duration * 10' millis
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void setBuzzer(int duration) throws IOException;

    /**
     * Set the onboard red LED
     * 
     * @param state
     *                _one_of_ LED_OFF, LED_ON, LED_BLINK, LED_BLINK_FAST
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void setRedLED(int state) throws IOException;

    /**
     * Set the onboard green LED
     * 
     * @param state
     *                _one_of_ LED_OFF, LED_ON, LED_BLINK, LED_BLINK_FAST
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void setGreenLED(int state) throws IOException;

    /**
     * Displays the embedded configuration screen until the user finished it.
     * 
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void displayConfigurationScreen() throws IOException;

    /**
     * Clear the entire display.
     * 
     * @throws M100Exception
     *                 if the sent command will be a NAK from the M100.
     * @throws IOException
     */
    public void clearDisplay() throws IOException;

    public void setFontSize(int fontSize) throws IOException;

    public int drawMultiLineLabel(int x0, int y0, int width, int height, String text, int fontSize, int lineHeight)
            throws IOException;

    public int drawMultiLineLabel(int x0, int y0, int width, int height, String text) throws IOException;

    public int drawLabel(int x0, int y0, int width, int height, String text, int fontSize, int lineHeight)
            throws IOException;

    public int drawLabel(int x0, int y0, int width, int height, String text) throws IOException;

    public int drawText(int x0, int y0, String text) throws IOException;

    public int waitForKeyPressed(int[] xlt, Object paramater, int waitSecond);

    public int waitForKeyPressed(int[] xlt, Object paramater);

    public int waitForKeyPressed(int[] xlt);

    public void setKeypadClick(boolean state) throws IOException;

    public static final int MAX_AMOUNT_OF_CAHRACTERS_PER_LINE = 39;
    
    public static final int ACTION_CREATE = 10;

    public static final int ACTION_UPDATE = 20;

    public static final int ACTION_DELETE = 30;

    public static final int ACTION_SET_FOCUS = 40;
    
    public void draw(final M100Component item) throws IOException;
    
    public void addEventListener(M100EventListener m100EventListener);

    public void removeEventListener(M100EventListener m100EventListener);

}
