/*
 * Declares the contract for a Mifare card reader: settings arrive through init, and start and stop
 * control the device. Setters drive the green and red LEDs, tune how received card data is
 * converted, and set the re-initialisation timing. Listeners and an event queue can be attached.
 * The int constants give the LED arguments their meaning.
 */
package de.seldelia.infoman.io.mifare;

import de.seldelia.infoman.event.EventQueue;

import java.io.IOException;
import java.util.Properties;

public interface Mifare {

    /**
     * Values for the state parameters of the LED setters.
     */
    public static final int LED_STATE_OFF = 0;
    public static final int LED_STATE_ON = 1;
    public static final int LED_STATE_BLINK_1HZ = 2;
    public static final int LED_STATE_BLINK_2HZ = 3;

    /**
     * Values for the finalState parameters. They reuse 0 to 2, so a number means an LED state or a
     * final state only by the parameter it is passed in.
     */
    public static final int LED_FINALSTATE_BLINK_3TIMES_OFF = 0;
    public static final int LED_FINALSTATE_BLINK_3TIMES_ON = 1;
    public static final int LED_FINALSTATE_NOCHANGE = 2;
    
    
    /**
     * Expected credential conversion things
     */
    static final String CREDENTIAL_CONVERT_NONE = "none";
    static final String CREDENTIAL_CONVERT_LOWER = "lower";
    static final String CREDENTIAL_CONVERT_UPPER = "upper";
    
    public void init(Properties settings);
    public void start() throws IOException;
    public void stop() throws IOException;
    
    /**
     * Sets both LEDs in one call, each with its own state and final state. The single-LED setters
     * cover one colour, with or without a final state.
     */
    public void setLED( int LEDgreenState, int LEDgreenFinalState, int LEDredState, int LEDredFinalState) throws IOException;
    public void setGreenLED( int state) throws IOException;
    public void setGreenLED( int state, int finalState) throws IOException;
    public void setRedLED( int state) throws IOException;
    public void setRedLED( int state, int finalState) throws IOException;

    public void addListener(MifareAdapterListener listener);
    public void removeListener(MifareAdapterListener listener);
    
    public boolean isConvertASCII();
    public void setConvertASCII( boolean convertASCII);
    
    public boolean isEnabledASCIIformatedHEXconversion();
    public void setEnabledASCIIformatedHEXconversion(boolean enabledASCIIformatedHEXconversion);
    
    public int getExpectedMessageLength();
    public void setExpectedMessageLength( int sugar);
    
    public int getConvertOffset();
    public void setConvertOffset( int convertOffset);
   
    public int getConvertEndIndex();
    public void setConvertEndIndex( int convertEndIndex);
    
    public int getReinitAmountForLongSleep();
    public void setReinitAmountForLongSleep(int reinitAmountForLongSleep);
    public long getLongRinitSleeptTime();

    public void setLongRinitSleeptTime(long longRinitSleeptTime);
    public long getShortRinitSleeptTime();

    public void setShortRinitSleeptTime(long shortRinitSleeptTime);
    public void setLastCardInFieldIgnoreTime( long ignoreTime);
    public String getCredentialConversion();

    public void setCredentialConversion(String credentialConversion);
    
    public void setEventQueue (EventQueue eventQueue);
}
