package de.seldelia.infoman.io.mifare;

import de.seldelia.infoman.event.EventQueue;

import java.io.IOException;
import java.util.Properties;

/**
 * Mifare Interface
 */
public interface Mifare {
    /*
     * LED Parameters and constants
    */
    //LED-State
    public static final int LED_STATE_OFF = 0;
    public static final int LED_STATE_ON = 1;
    public static final int LED_STATE_BLINK_1HZ = 2;
    public static final int LED_STATE_BLINK_2HZ = 3;
    //LED-Final State
    public static final int LED_FINALSTATE_BLINK_3TIMES_OFF = 0;
    public static final int LED_FINALSTATE_BLINK_3TIMES_ON = 1;
    public static final int LED_FINALSTATE_NOCHANGE = 2;

    //conversion Methods for credentialInformation
    public static final String CREDENTIAL_CONVERT_NONE ="none";
    public static final String CREDENTIAL_CONVERT_LOWER ="lower";
    public static final String CREDENTIAL_CONVERT_UPPER ="upper";

    public void setExpectedMessageLength(int length);
    public int getExpectedMessageLength();
    /**
     * sets time to ignore further "CARD IN FIELD" events
     * after event was fired once
     * @param millis
     */
    public void setLastCardInFieldIgnoreTime(long millis);

    public void setReinitAmountForLongSleep(int reinitAmountForLongSleep);
    public int getReinitAmountForLongSleep();

    public void setShortRinitSleeptTime(long shortRinitSleeptTime);
    public long getShortRinitSleeptTime();

    public void setLongRinitSleeptTime(long longRinitSleeptTime);
    public long getLongRinitSleeptTime();

    /**
     * Sets, if the received credential information should be converted to ASCII (i.e. RFIDServer tags) or not
     * @param convertASCII
     */
    public void setConvertASCII(boolean convertASCII);
    public boolean isConvertASCII();

    /**
     * Offset Value for credential information ASCII conversion
     * @param length
     */
    public void setConvertOffset(int length);
    public int getConvertOffset();

    /**
     * Endindex Value for credential information ASCII conversion
     * @param length
     */
    public void setConvertEndIndex(int length);
    public int getConvertEndIndex();

    /**
     * if enabled a converted hex string in ASCII format will be converted
     * to a hex String
     * @param enabled
     */
    public void setEnabledASCIIformatedHEXconversion(boolean enabled);

    /**
     * returns true, if conversion enabled to hex format after ascii conversion
     * @return
     */
    public boolean isEnabledASCIIformatedHEXconversion();
    /**
     * Initializes and opens Communication
     * @param ioInfo
     */
    public void init(Properties ioInfo);

    public void setEventQueue(EventQueue queue);

    /**
     * Starts communication and the runner thread
     * @throws IOException
     */
    public void start() throws IOException;
    /**
     * Stops Runner thread communication
     * @throws IOException
     */
    public void stop() throws IOException;

    /**
     * Set both LEDs at once
     * @param GreenState
     * @param GreenFinalState
     * @param RedState
     * @param RedFinalState
     * @throws IOException
     */
    public void setLED(int GreenState, int GreenFinalState, int RedState, int RedFinalState) throws IOException;

    /**
     * sets the current state/blinking of the GREEN LED
     * and defines the final state for the LED
     */
    public void setGreenLED(int state, int finalState) throws IOException;

   /**
     * sets the current state/blinking of the GREEN LED
     */
    public void setGreenLED(int state) throws IOException;

    /**
     * sets the current state/blinking of the RED LED
     * and defines the final state for the LED
     */
    public void setRedLED(int state, int finalState) throws IOException;

    /**
     * sets the current state/blinking of the RED LED
     */
    public void setRedLED(int state) throws IOException;

    /**
     * returns credential conversion Method
     * @return
     */
    public String getCredentialConversion();


    /**
     * sets credential conversion Method
     * @param conv
     */
    public void setCredentialConversion(String conv);

    /**
     * Used to add a listener for events
     * @param listener
     */
    public void addListener(MifareAdapterListener listener);

    /**
     * Used to remove a listener for events
     * @param listener
     */
    public void removeListener(MifareAdapterListener listener);

    /**
     * Returns information about the reader device
     * @return reader information
     */
    public Properties getReaderInfo();
}
