/*
 * Drives a card reader module on a CAN bus. All message ids are derived from one base id, filters
 * and listeners are registered on the bus, and incoming messages are dispatched by id to card
 * handling, heartbeat handling or base id correction. Valid card ids are formatted, passed to the
 * registered listeners and confirmed on the bus. LED states are written synchronously and cached
 * with the response timestamp, and each heartbeat reports the reader's real LED states, which are
 * compared with the cache and re-sent on mismatch. A timer task watches for missing heartbeats,
 * and a shared counter limits workaround notifications to the event queue; start must run before
 * stop.
 */
package de.seldelia.infoman.io.mifare.impl;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.io.can.CANMessageFilter;
import de.seldelia.infoman.io.can.CANReceiver;
import de.seldelia.infoman.io.can.CANTimestamp;
import de.seldelia.infoman.io.mifare.Mifare;
import de.seldelia.infoman.io.mifare.MifareAdapterListener;
import de.seldelia.infoman.io.mifare.MifareException;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts both as the card reader adapter and as the bus receiver, so the bus calls back into
 * canBusOnMessage and canBusOnError for the filtered ids.
 */
public class CANMifareImpl implements Mifare, CANReceiver {

    /**
     * Static so the nested timeout task can log through it too.
     */
    static final Log log = LogFactory.getLog(CANMifareImpl.class);

    // DEFAULT_HEARTBEAT_TIMEOUT:
    // wird genutzt, um alle paar  Zyklen zu prüfen, ob keep alive Messages empfangen werden.
    private static final int DEFAULT_HEARTBEAT_TIMEOUT = 10000;
    /**
     * Module type base ids; only the HID value is compared against in the shown code.
     */
    protected static final int BASE_ID_MIFARE_CARD_READER = 0x080;
    protected static final int BASE_ID_CAN_IBUTTON = 0x100;
    protected static final int BASE_ID_HID_CARD_READER = 0x280;
    /**
     * Keeps bits 7 to 10 of the 11-bit id to find the module type, e.g. base 0x285 & 0x780 =
     * 0x280, which counts as a HID reader.
     */
    protected static final int MODULE_TYPE_MASK = 0x780;
    // Offset für die Message ID
    protected static final int HEARTBEAT_MSG_ID_OFFSET = 0x18;
    /**
     * Added to the base id, e.g. base 0x280 gives card messages on 0x29b.
     */
    protected static final int CARD_RECOGNIZED_MSG_ID_OFFSET = 0x1b;
    /**
     * Put in the state and final state slots of the LED that should stay unchanged.
     */
    private static final int LED_DONT_CARE = 0xff;
    // HeartBeat Werte für Lesefehler oder fehlserhafte Modul Konfiguration (fehlende Consumer)
    private static final int CARD_READER_OK = 0x00;
    /**
     * Values of heartbeat byte 0 that trigger a module reboot instead of an LED sync.
     */
    private static final int CARD_READER_ERROR = 0xff;
    private static final int CARD_READER_CONFIG_ERROR = 0xaa;
    final CANBus can;
    /**
     * One timer thread runs the heartbeat check, the notification reset and the delayed
     * reconfiguration task, so these tasks never run at the same time.
     */
    private final Timer timer = new Timer();
    /**
     * add checks and inserts under the Vector's own lock; the fire methods walk it through an
     * Enumeration.
     */
    private final Vector eventListeners = new Vector();
    final int baseMessageId;
    private CANMessage baseIdBackToNormalConfigCmd;
    // Nachricht um Karten ID abzubestätigen
    private CANMessage confirmDataCmd;
    private CANMessage readFirmwareCmd;
    private CANMessage readLEDcmd;
    private CANMessageFilter cardRecognizedFilter;
    // heartBeat dient nur als keep Alive Zeichen.
    private CANMessageFilter heartbeatFilter;
    private CANMessageFilter heartbeatHigherFilter;
    /**
     * Created in start; heartBeatEvent and stop both use it, so they rely on start having run
     * first.
     */
    private HeartbeatTimeoutTask heartBeatTimeoutTask;
    /**
     * Guard the cached LED state together with its timestamp so a sync never sees one without the
     * other.
     */
    private final Object greenLEDsync = new Object();
    private final Object redLEDsync = new Object();
    // von welchem Zeitpunkt stammt der gespeicherte Wert
    private CANTimestamp greenLEDSetTimestamp;
    private CANTimestamp redLEDSetTimestamp;

    private String credentialConversion = "none";
    private boolean automaticBaseIdFixEnabled;
    boolean convertASCII;
    /**
     * Volatile because it is set by the timer task and by the error path and cleared by the
     * message handlers.
     */
    private volatile boolean fireNextHeartBeatEvent;
    private int cardRecognizedMessageId;
    private int convertEndIndex;
    private int convertOffset;
    /**
     * Only stored and returned; isCardIdValid uses a fixed length of 8.
     */
    private int expectedMessageLength;
    /**
     * Low byte: state, high byte: final state.
     */
    private int greenLEDstate;
    /**
     * Only assigned when the base id fix is enabled; canBusOnMessage checks the flag before
     * comparing against it.
     */
    private int heartbeatHigherMessageId;
    private int heartbeatMessageId;
    private int redLEDstate;
    /**
     * Id on which writeSynchrone waits for the answer to a set-LED command.
     */
    private int setLEDresponseMsgId;
    private EventQueue eventQueue;
    /**
     * Eight ASCII 'F' bytes, compared byte for byte with the card data of HID readers.
     */
    private static final byte[] invalidCardIdWrongFactoryCode = new byte[] {'F', 'F', 'F', 'F', //
                    'F', 'F', 'F', 'F'};
    // Ist die Anzahl der Benachrichtigungen seit letztem Reset
    final MutableInt notificationCounter = new MutableInt();
    // alle 5 Minuten Zurücksetzen der Benachrichtigungen
    private static final int NOTIFCATION_REST_INTERVAL = 5 /* minutes */* 60 * 1000;

    /**
     * Validates its arguments, derives all ids and commands, then starts the notification reset
     * timer; the bus is not touched until start.
     */
    public CANMifareImpl(Properties properties, CANBus can, int baseMessageId) {
        if (can == null) {
            throw new IllegalArgumentException("parameter 'can' cannot be null");
        }
        // Accepts 0x000 to 0x7ff, so e.g. 0x800 is rejected.
        if (baseMessageId < 0x00 || baseMessageId > 0x7ff) {
            throw new IllegalArgumentException("base message id must be a valid 11-bit identifier");
        }
        if (properties == null) {
            throw new IllegalArgumentException("parameter 'properties' cannot be null");
        }
        this.can = can;
        // 11 Bit Zahl: Bit 0 bis Bit 10
        this.baseMessageId = baseMessageId;
        setupCommandsAndFilters(properties);
        startNotificationResetTimerTask();
    } // end constructor

    /**
     * Leaves the bus null and starts no notification reset timer; the base id is not range-checked
     * here, only commands and filters are derived.
     */
    protected CANMifareImpl(Properties properties, int baseMessageId) {
        if (properties == null) {
            throw new IllegalArgumentException("parameter 'properties' cannot be null");
        }
        this.can = null;
        this.baseMessageId = baseMessageId;
        setupCommandsAndFilters(properties);
    } // end constructor

    /**
     * notifyAboutWorkaround adds events to this queue, so it must be set before a heartbeat error
     * or an invalid card can trigger a workaround.
     */
    public void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    protected int getBaseMessageId() {
        return baseMessageId;
    }

    /**
     * A listener that is already registered is ignored, so each one is notified at most once per
     * event.
     */
    public void addListener(MifareAdapterListener listener) {
        synchronized (eventListeners) {
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    /**
     * Sets the flag so the next heartbeat or card message reports the reader as alive again, then
     * passes the error to every listener.
     */
    public void canBusOnError(IOException ex) {
        log.error("runs into", ex);
        // sobald ein Fehler im Kommunikationskanal auftaucht, wird das nächste keep alive event als Start gefeuert!
        fireNextHeartBeatEvent = true;
        fireMifareError(ex);
    }

    /**
     * Checks the card id first, then the heartbeat id; the alternative heartbeat id is only
     * considered when the base id fix is enabled, anything else is just traced.
     */
    public void canBusOnMessage(CANMessage msg) {
        if (msg.getId() == cardRecognizedMessageId) {
            cardRecognized(msg);
        } else if (msg.getId() == heartbeatMessageId) {
            heartBeatEvent(msg);
        } else if (automaticBaseIdFixEnabled && msg.getId() == heartbeatHigherMessageId) {
            fixCardReaderBaseId();
        } else if (log.isTraceEnabled()) {
            log.trace(new StringBuffer("received unkown message: ").append(msg).toString());
        }
    }

    public int getConvertEndIndex() {
        return convertEndIndex;
    }

    public int getConvertOffset() {
        return convertOffset;
    }

    public String getCredentialConversion() {
        return credentialConversion;
    }

    public int getExpectedMessageLength() {
        return expectedMessageLength;
    }

    public long getLongRinitSleeptTime() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getReinitAmountForLongSleep() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public long getShortRinitSleeptTime() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void init(java.util.Properties properties) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isConvertASCII() {
        return convertASCII;
    }

    public boolean isEnabledASCIIformatedHEXconversion() {
        throw new UnsupportedOperationException();
    }

    public void removeListener(MifareAdapterListener listener) {
        eventListeners.remove(listener);
    }

    public void setConvertASCII(boolean convertASCII) {
        this.convertASCII = convertASCII;
    }

    public void setConvertEndIndex(int convertEndIndex) {
        this.convertEndIndex = convertEndIndex;
    }

    public void setConvertOffset(int convertOffset) {
        this.convertOffset = convertOffset;
    }

    /**
     * Trims first, so " upper " is stored as "upper"; null becomes an empty string and is rejected
     * like any other value outside none, lower and upper.
     */
    public void setCredentialConversion(String credentialConversion) {
        credentialConversion = StringUtils.trimToEmpty(credentialConversion);
        if (!credentialConversion.equals("none") && !credentialConversion.equals("lower") && !credentialConversion.equals("upper")) {
            throw new IllegalArgumentException("unkown conversion type '" + credentialConversion + "'");
        }
        this.credentialConversion = credentialConversion;
    }

    public void setEnabledASCIIformatedHEXconversion(boolean enabledASCIIformatedHEXconversion) {
        throw new UnsupportedOperationException();
    }

    public void setExpectedMessageLength(int expectedMessageLength) {
        this.expectedMessageLength = expectedMessageLength;
    }

    /**
     * Uses final state 2 as the default.
     */
    public void setGreenLED(int state) throws IOException {

        setGreenLED(state, 2);
    }

    /**
     * Validates, then holds the green lock across the whole write so syncGreenLEDState cannot
     * interleave. The cache stores (finalState << 8) + state, e.g. state 3 with final state 1
     * gives 0x103.
     */
    public void setGreenLED(int state, int finalState) throws IOException {

        checkLEDState(state, finalState);
        synchronized (greenLEDsync) {
            CANMessage response;
            CANTimestamp responseTimestamp = null;
            try {
                response = can.writeSynchrone(createSetLEDMessage(state, finalState, LED_DONT_CARE, LED_DONT_CARE),
                                setLEDresponseMsgId);
                responseTimestamp = response.getTimestamp();
            } finally {
                // When the write threw there is no response timestamp, so the local clock is used
                // and the cache is still updated before the exception leaves.
                if (responseTimestamp == null) {
                    // catched exception
                    responseTimestamp = new CANTimestamp(System.currentTimeMillis());
                }
                greenLEDstate = (finalState << 8) + state;
                greenLEDSetTimestamp = responseTimestamp;
            }
            // Byte 0 of the response echoes the green state; one retry is made and a second
            // mismatch throws with the response data.
            if (response.getData()[0] != state) {
                // try again
                response = can.writeSynchrone(createSetLEDMessage(state, finalState, LED_DONT_CARE, LED_DONT_CARE),
                                setLEDresponseMsgId);
                if (response.getData()[0] != state) {
                    throw new IOException(ByteUtils.toString(response.getData()));
                }
            }
        } // sync
    }

    /**
     * Writes both LEDs with one command and updates each cache only after the write returned; byte
     * 0 of the response must echo green and byte 1 red.
     */
    public void setLED(int ledGreenState, int ledGreenFinalState, int ledRedState, int ledRedFinalState)
                    throws IOException {

        checkLEDState(ledGreenState, ledGreenFinalState);
        checkLEDState(ledRedState, ledRedFinalState);
        CANMessage response;
        response = can.writeSynchrone(createSetLEDMessage(ledGreenState, ledGreenFinalState, ledRedState,
                        ledRedFinalState), setLEDresponseMsgId);
        // Locks are taken one after the other, never nested, so the two LED paths cannot deadlock
        // here.
        synchronized (greenLEDsync) {
            greenLEDstate = (ledGreenFinalState << 8) + ledGreenState;
            greenLEDSetTimestamp = response.getTimestamp();
        }
        synchronized (redLEDsync) {
            redLEDstate = (ledRedFinalState << 8) + ledRedState;
            redLEDSetTimestamp = response.getTimestamp();
        }
        if (response.getData()[0] != ledGreenState || response.getData()[1] != ledRedState) {
            throw new IOException(ByteUtils.toString(response.getData()));
        }
    }

    public void setLastCardInFieldIgnoreTime(long ignoreTime) {
        // nichts zu tun
    }

    public void setLongRinitSleeptTime(long longRinitSleeptTime) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setRedLED(int state) throws IOException {

        setRedLED(state, 2);
    }

    /**
     * Same flow as setGreenLED, but under the red lock and checking byte 1 of the response.
     */
    public void setRedLED(int state, int finalState) throws IOException {

        checkLEDState(state, finalState);
        synchronized (redLEDsync) {
            CANMessage response;
            CANTimestamp responseTimestamp = null;
            try {
                response = can.writeSynchrone(createSetLEDMessage(LED_DONT_CARE, LED_DONT_CARE, state, finalState),
                                setLEDresponseMsgId);
                responseTimestamp = response.getTimestamp();
            } finally {
                if (responseTimestamp == null) {
                    // catched exception
                    responseTimestamp = new CANTimestamp(System.currentTimeMillis());
                }
                redLEDstate = (finalState << 8) + state;
                redLEDSetTimestamp = responseTimestamp;
            } // try/finally
            if (response.getData()[1] != state) {
                // try again
                response = can.writeSynchrone(createSetLEDMessage(LED_DONT_CARE, LED_DONT_CARE, state, finalState),
                                setLEDresponseMsgId);
                if (response.getData()[1] != state) {
                    throw new IOException(ByteUtils.toString(response.getData()));
                }
            }
        } // sync
    } // setRedLED( state, finalState )

    public void setReinitAmountForLongSleep(int reinitAmountForLongSleep) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setShortRinitSleeptTime(long shortRinitSleeptTime) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Closes the bus if it is open so filters can be added, registers itself under -1L and each
     * filter id, and reopens the bus only if it was open before.
     */
    public void start() throws IOException {

        log.trace("start() begin");
        boolean wasStarted = false;
        if (can.isOpen()) {
            can.close();
            wasStarted = true;
        }
        can.addFilter(cardRecognizedFilter);
        can.addFilter(heartbeatFilter);
        if (automaticBaseIdFixEnabled) {
            can.addFilter(heartbeatHigherFilter);
        }
        can.addListener(-1L, this);
        can.addListener(cardRecognizedFilter.getId(), this);
        can.addListener(heartbeatFilter.getId(), this);
        if (automaticBaseIdFixEnabled) {
            can.addListener(heartbeatHigherFilter.getId(), this);
        }
        heartBeatTimeoutTask = new HeartbeatTimeoutTask(this);
        // The heartbeat check first runs after 10000 ms and then every 10000 ms.
        timer.schedule(heartBeatTimeoutTask, DEFAULT_HEARTBEAT_TIMEOUT, DEFAULT_HEARTBEAT_TIMEOUT);
        if (wasStarted) {
            // try reconnect
            can.open();
        }
        log.debug("start() done");
    } // end start()

    /**
     * Reverses start: listeners are removed and the heartbeat task cancelled before the filters
     * are removed, with the same close and reopen around the filter change.
     */
    public void stop() throws IOException {

        log.trace("stop() begin");
        can.removeListener(-1L, this);
        can.removeListener(cardRecognizedFilter.getId(), this);
        can.removeListener(heartbeatFilter.getId(), this);
        heartBeatTimeoutTask.cancel();
        boolean wasStarted = false;
        if (can.isOpen()) {
            can.close();
            wasStarted = true;
        }
        can.removeFilter(cardRecognizedFilter);
        can.removeFilter(heartbeatFilter);
        if (wasStarted) {
            // try reconnect
            can.open();
        }
        log.debug("stop() done");

    } // stop()

    /**
     * Reports alive first when a previous error or timeout set the flag, so listeners see the
     * reader back before the card.
     */
    protected void cardRecognized(CANMessage msg) {

        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer("cardRecognized() ").append(msg).toString());
        }

        if (fireNextHeartBeatEvent) {
            log.trace("cardRecognized() fireMifareAlive");
            fireMifareAlive();
            fireNextHeartBeatEvent = false;
        }

        // Valid ids go to the listeners and are then confirmed; a failed confirm goes through
        // canBusOnError, which sets the alive flag again. Invalid ids start the reconfiguration
        // instead.
        if (isCardIdValid(msg.getData())) {
            fireMifareTagInField(formatCardData(msg.getData()));
            try {
                can.write(confirmDataCmd);
            } catch (IOException ex) {
                canBusOnError(ex);
            }
        } else {
            fixCardReaderConfiguration();
        }

    } // end cardRecognized(CANMessage)

    /**
     * Allows state 0 to 3 and final state 0 to 2, e.g. (3, 2) passes, (4, 0) fails on the state
     * and (1, 3) on the final state.
     */
    protected void checkLEDState(int state, int finalState) {

        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                switch (finalState) {
                    case 0:
                    case 1:
                    case 2:
                        break;
                    default:
                        throw new IllegalArgumentException("unkown LED finalstate " + finalState);
                }
                break;
            default:
                throw new IllegalArgumentException("unkown LED state " + state);
        }
    }

    /**
     * Sent on base + 0x0f with a leading 0x01 and the four state values, e.g. base 0x280 gives id
     * 0x28f.
     */
    protected CANMessage createSetLEDMessage(int ledGreenState, int ledGreenFinalState, int ledRedState,
                    int ledRedFinalState) {
        // 0x01 followed by state and final state of the green and the red LED
        return new CANMessage(baseMessageId + 0x0f, new int[] {0x01, ledGreenState, ledGreenFinalState, ledRedState,
                        ledRedFinalState});
    }

    /**
     * Each listener's exception is logged and swallowed so the remaining listeners are still
     * notified; the other fire methods follow the same pattern.
     */
    protected void fireMifareAlive() {
        Enumeration en = eventListeners.elements();
        while (en.hasMoreElements()) {
            MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
            try {
                listener.mifareAlive();
            } catch (Throwable ex2) {
                log.error("runs during notify listener into", ex2);
            }
        }
    }

    protected void fireMifareDebug(String msg) {
        Enumeration en = eventListeners.elements();
        while (en.hasMoreElements()) {
            MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
            try {
                listener.mifareDebug(msg);
            } catch (Throwable ex2) {
                log.error("runs during notify listener into", ex2);
            }
        }
    }

    protected void fireMifareError(Throwable ex) {
        Enumeration en = eventListeners.elements();
        while (en.hasMoreElements()) {
            MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
            try {
                listener.mifareError(ex);
            } catch (Throwable ex2) {
                log.error("runs during notify listener into", ex2);
            }
        }
    }

    protected void fireMifareTagInField(String serialNumer) {
        Enumeration en = eventListeners.elements();
        while (en.hasMoreElements()) {
            MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
            try {
                listener.mifareTagInTheField(serialNumer);
            } catch (Throwable ex2) {
                log.error("runs during notify listener into", ex2);
            }
        }
    }

    /**
     * In ASCII mode the bytes from convertOffset up to convertEndIndex are decoded with the
     * platform charset, e.g. offset 2 and end index 8 take 6 bytes starting at index 2; otherwise
     * all bytes are hex-encoded. The case conversion is applied afterwards.
     */
    protected String formatCardData(byte[] cardData) {
        String credentials;
        if (convertASCII) {
            credentials = new String(cardData, convertOffset, convertEndIndex - convertOffset);
        } else {
            credentials = ByteUtils.toHexString(cardData);
        }
        if (credentialConversion.equals("lower")) {
            credentials = credentials.toLowerCase();
        } else if (credentialConversion.equals("upper")) {
            credentials = credentials.toUpperCase();
        }
        return credentials;
    }

    /**
     * Returns the high byte of a cached value, e.g. 0x103 >> 8 = 1.
     */
    protected int getFinalState(int expectedState) {
        return expectedState >> 8;
    }

    /**
     * Marks the heartbeat as seen for the timeout task and reports alive if flagged. Byte 0 is
     * either an error code or the LED states, high nibble green and low nibble red, e.g. 0x12
     * means green 1 and red 2.
     */
    protected void heartBeatEvent(CANMessage msg) {

        log.trace("heartBeatEvent received");
        heartBeatTimeoutTask.heartbeatReceived = true;
        if (fireNextHeartBeatEvent) {
            log.trace("heartBeatEvent() fireMifareAlive");
            fireMifareAlive();
            fireNextHeartBeatEvent = false;
        }
        // An empty heartbeat only counts as a keep alive.
        if (msg.getLength() >= 1) {
            int state = ByteUtils.byte2int(msg.getData()[0]);
            switch (state) {
                case CARD_READER_CONFIG_ERROR:
                    log.debug("CardReader config error; not yet initialized");
                    rebootCANModule("0xAA");
                    break;
                case CARD_READER_ERROR:
                    log.debug("heartBeatEvent() CardReader error");
                    rebootCANModule("0xFF");
                    break;
                default:
                    CANTimestamp timestamp = msg.getTimestamp();
                    syncRedLEDState(timestamp, state);
                    syncGreenLEDState(timestamp, state);
            }
            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer("heartBeatEvent() ").append("receivedState: ")
                                .append(Integer.toHexString(state)).append(", ").append("redLEDState: (")
                                .append(redLEDstate & 0xff).append(",").append((redLEDstate >> 8)).append("), ")
                                .append("greenLEDState: (").append((greenLEDstate & 0xff)).append(",")
                                .append((greenLEDstate >> 8)).append(")").toString());
            } // if
        }

    } // heartBeatEvent()

    /**
     * Compares a cached value with a reported state. Cached 0x001 matches only 1. For state 2 or 3
     * the final state decides: 0x103 matches a reported 1, while 0x202 matches only 2. A state
     * byte above 3 always counts as equal.
     */
    protected boolean isLEDstateEqual(int expectedState, int currentState) {

        int maskedExpectedState = expectedState & 0xff;
        switch (maskedExpectedState) {
            case 0:
            case 1:
                return currentState == maskedExpectedState;
            case 2:
            case 3:
                int finalState = getFinalState(expectedState);
                return finalState == 2 ? maskedExpectedState == currentState
                                : finalState == currentState;
            default:
            	if(log.isTraceEnabled()){
                  log.trace("isLEDstateEqual() unkown expectedState: " + expectedState);
            	}
                return true;
        } // switch maskedState

    } // end isLEDstateEqual

    /**
     * Holds the green lock while re-sending; setGreenLED takes the same monitor again, which Java
     * allows on the same thread.
     */
    protected void syncGreenLEDState(CANTimestamp timestamp, int keepAliveState) {

        synchronized (greenLEDsync) {
            // The green state comes from the high nibble, e.g. 0x31 gives 3.
            if (!isLEDstateEqual(greenLEDstate, (keepAliveState & 0xf0) >> 4)) {
                // A heartbeat older than the last set may report the state from before it, so only
                // newer heartbeats can trigger a re-send.
                if (greenLEDSetTimestamp != null && timestamp.compareTo(greenLEDSetTimestamp) < 0) {
                    log.trace(new StringBuffer("syncGreenLEDState() can't sync greenLEDSetTimestamp: ")
                                    .append(greenLEDSetTimestamp).append(" timestamp: ").append(timestamp).toString());
                } else {
                    log.trace("syncGreenLEDState() try to fix green led state");
                    try {
                        // A cached state of 2 or 3 with a final state other than 2 is re-sent as
                        // its final state, e.g. 0x103 becomes setGreenLED(1), which caches 0x201;
                        // otherwise the cached pair is re-sent unchanged.
                        if (((greenLEDstate & 0xff) >= 2) && (greenLEDstate >> 8) != 2) {
                            setGreenLED(greenLEDstate >> 8);
                        } else {
                            setGreenLED(greenLEDstate & 0xff, greenLEDstate >> 8);
                        }
                    } catch (IOException ex) {
                        log.error("runs during fix LED state into", ex);
                    }
                }
            } else if (log.isTraceEnabled()) {
                log.trace("syncGreenLEDState() nothing to fix");
            }
        }

    } // syncGreenLEDState

    /**
     * Same flow as the green sync, using the low nibble of the heartbeat state and the red lock.
     */
    protected void syncRedLEDState(CANTimestamp timestamp, int keepAliveState) {

        synchronized (redLEDsync) {
            if (!isLEDstateEqual(redLEDstate, (keepAliveState & 0x0f))) {
                if (redLEDSetTimestamp != null && timestamp.compareTo(redLEDSetTimestamp) < 0) {
                    log.trace(new StringBuffer("syncRedLEDState() can't sync redLEDSetTimestamp: ")
                                    .append(redLEDSetTimestamp).append(" timestamp: ").append(timestamp).toString());
                } else {
                    log.trace("syncRedLEDState() try to fix red led state");
                    try {
                        if (((redLEDstate & 0xff) >= 2) && (redLEDstate >> 8) != 2) {
                            setRedLED(redLEDstate >> 8);
                        } else {
                            setRedLED(redLEDstate & 0xff, redLEDstate >> 8);
                        }
                    } catch (IOException ex) {
                        log.error("runs during fix LED state into", ex);
                    }
                }
            } else if (log.isTraceEnabled()) {
                log.trace("syncRedLEDState() nothing to fix");
            }
        }
    } // syncRedLEDState

    /**
     * Sets the card reader from the alternative base id back to the normal one.
     */
    private void fixCardReaderBaseId() {

        // Writes the fixed command on id 0x2c3 and sends "basedId:OK" or "basedId:ERROR" plus the
        // exception message as a workaround notification.
        String writeResult;
        try {
            log.trace("fixCardReaderBaseId");
            can.write(baseIdBackToNormalConfigCmd);
            writeResult = "OK";
        } catch (IOException ex) {
            canBusOnError(ex);
            writeResult = new StringBuffer("ERROR ").append(ex.getMessage()).toString();
        } // try write
        notifyAboutWorkaround(new StringBuffer("basedId:").append(writeResult).toString());

    } // fixCardReaderBaseId

    /**
     * Derives every id from the base id, e.g. base 0x280 gives card 0x29b, heartbeat 0x298,
     * alternative heartbeat 0x2d8, confirm 0x29a, LED command 0x28f and LED response 0x28e.
     */
    private void setupCommandsAndFilters(Properties properties) {

        // card recognized Filter
        cardRecognizedMessageId = baseMessageId + CARD_RECOGNIZED_MSG_ID_OFFSET;
        cardRecognizedFilter = new CANMessageFilter(cardRecognizedMessageId);
        cardRecognizedFilter.setInterval(1);
        // heartbeat filter
        heartbeatMessageId = baseMessageId + HEARTBEAT_MSG_ID_OFFSET;
        heartbeatFilter = new CANMessageFilter(heartbeatMessageId);
        heartbeatFilter.setInterval(5000);
        // heartbeat filter of the alternative base id
        automaticBaseIdFixEnabled = ConfigParserUtil.parseBoolean(properties
                        .getProperty("mifare.can.fixAlternativeBaseId"));
        // The alternative heartbeat lies 0x40 above the normal one and is only set up when the
        // property parses as true.
        if (automaticBaseIdFixEnabled) {
            heartbeatHigherMessageId = baseMessageId + 0x40 + HEARTBEAT_MSG_ID_OFFSET;
            heartbeatHigherFilter = new CANMessageFilter(heartbeatHigherMessageId);
            heartbeatHigherFilter.setInterval(5000);
        }
        // Read Firmware command
        readFirmwareCmd = new CANMessage(baseMessageId + 0x1, new int[] {0});
        // Confirm the data received
        confirmDataCmd = new CANMessage(baseMessageId + 0x1a, new int[] {0});
        // Read Status of the LED's
        readLEDcmd = new CANMessage(baseMessageId + 0x0f, new int[] {0});
        // response id for the set LED command
        setLEDresponseMsgId = baseMessageId + 0x0e;
        // Uses a fixed id that does not depend on the base id.
        baseIdBackToNormalConfigCmd = new CANMessage(0x2c3, new int[] {0});
    } // end setupCommandsAndFilters

    /**
     * Prüft die übertragene CardId.
     * 
     * <li>Länge == 8; und
     * <li>bei HID Modulen nicht alle Bytes 'F'; und
     * <li>bei ASCII Konvertierung nur Ziffern, <br>
     * sonst ist es eine ungültige ID
     */
    protected boolean isCardIdValid(byte[] data) {
        boolean result;
        if (data != null && data.length == 8) {
            result = true;
            // Only HID readers, e.g. base 0x280, check for the all-'F' id; other module types skip
            // this test.
            if ((baseMessageId & MODULE_TYPE_MASK) == BASE_ID_HID_CARD_READER
                            && Arrays.equals(invalidCardIdWrongFactoryCode, data)) {
                log.warn("invalid cardId: wrong factory code");
                result = false;
            }
            // The digit check covers all 8 bytes, not just the convertOffset to convertEndIndex
            // range, so "0012345A" is rejected.
            if (result && convertASCII) {
                for (int index = 0; index < data.length; index++) {
                    if (!Character.isDigit((char) data[index])) {
                        log.warn("invalid cardId: none ASCII");
                        result = false;
                        break;
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    } // end isCardIdValid

    /**
     * Acts only for HID readers: it writes a two-byte command to base + 0x13, schedules a
     * follow-up task after 10000 ms and sends a notification. Any exception is only logged, and
     * other module types do nothing.
     */
    private void fixCardReaderConfiguration() {

        log.debug("fixCardReaderConfiguration");
        try {
            if ((baseMessageId & MODULE_TYPE_MASK) == BASE_ID_HID_CARD_READER) {

                // Set Factory Code
                CANMessage msg = new CANMessage(baseMessageId + 0x13, new int[] {0x06, 0x70});
                can.write(msg);
                TimerTask task = new CANMifareImplClosure(this);
                timer.schedule(task, 10000);
                notifyAboutWorkaround("factoryCodeAndConfig");
            } // end if 

        } catch (Exception ex) {
            log.error("fixCardReaderConfiguration", ex);
        } // end try for

    } // fixCardReaderConfiguration

    /**
     * The first call after a reset sends an event and raises the counter; later calls are dropped
     * until the counter is back at zero. The check and increment share one lock so two threads
     * cannot both see zero, and the event is built outside it.
     */
    private void notifyAboutWorkaround(String msg) {

        // Achtung Sync ist wichtig!
        boolean fireEvent = false;
        synchronized (notificationCounter) {
            if (notificationCounter.intValue() == 0) {
                notificationCounter.increment();
                fireEvent = true;
            }
        }
        if (fireEvent) {
            Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
                            5,
                            new String[] {"cardReaderWorkaround", msg});
            eventQueue.add(event);
        } // if fireEvent
    } // notifyAboutWorkaround

    /**
     * Only for HID readers, which get a one-byte command on base + 0x05 and a notification such as
     * "reboot:0xAA"; for other types the heartbeat error is only logged.
     */
    private void rebootCANModule(String strMsg) {
        try {
            if ((baseMessageId & MODULE_TYPE_MASK) == BASE_ID_HID_CARD_READER) {
                CANMessage msg = new CANMessage(baseMessageId + 0x05, new int[] {0});
                can.write(msg);
                notifyAboutWorkaround(new StringBuffer("reboot:").append(strMsg).toString());
            } // end if 
        } catch (Exception ex) {
            log.error("rebootCANModule", ex);
        } // end try for
    } // rebootCANModule

    /**
     * First run and interval are both 300000 ms; only the public constructor starts it.
     */
    private void startNotificationResetTimerTask() {

        // periodically resets the notification counter
        timer.schedule(new CANMifareImplClosure2(this), NOTIFCATION_REST_INTERVAL, NOTIFCATION_REST_INTERVAL);

    } // startNotificationTimerTask

    /**
     * Returns a new empty Properties object on each call.
     */
    public Properties getReaderInfo() {
        return new Properties();
    }

    /**
     * Runs every 10 s and treats a tick with no heartbeat since the previous tick as a missing
     * keep alive.
     */
    static class HeartbeatTimeoutTask extends TimerTask {

        /**
         * Set by heartBeatEvent and cleared here on the timer thread, hence volatile.
         */
        volatile boolean heartbeatReceived;
        /**
         * Makes sure the missing keep alive error reaches the listeners once per outage, not on
         * every tick.
         */
        boolean missingKeepAliveReported;
        int logReportCounter;
        /**
         * Logs every 31 ticks, since the counter must exceed 30; the first debug line comes on
         * tick 32, about 320 s after the first run.
         */
        int logReportInterval;
        private final CANMifareImpl owner;

        HeartbeatTimeoutTask(CANMifareImpl owner) {
            this.owner = owner;
            logReportInterval = 30;
        }

        public void run() {
            // Catching here keeps the shared Timer thread alive, because an exception escaping a
            // java.util.Timer task cancels that timer.
            try {
                if (logReportCounter > logReportInterval) {
                    logReportCounter = 0;
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuffer("keep alive: ").append(heartbeatReceived).toString());
                    }
                }
                logReportCounter++;
                if (!heartbeatReceived) {
                    if (!missingKeepAliveReported) {
                        owner.fireMifareError(new MifareException("keep alive missing"));
                        missingKeepAliveReported = true;
                    }
                    // Set on every missing tick so the next heartbeat or card message reports the
                    // reader as alive again.
                    owner.fireNextHeartBeatEvent = true;
                } else {
                    if (missingKeepAliveReported) {
                        log.info("keep alive back after missing");
                        owner.fireMifareDebug("keep alive, back online");
                    }
                    // Cleared so the next tick only counts heartbeats that arrive after this
                    // check.
                    heartbeatReceived = false;
                    missingKeepAliveReported = false;
                }
            } catch (Exception ex) {
                log.error("runs into", ex);
            }
        }

    } // end HeartbeatTimeoutTask

} // end CANMifareImpl
