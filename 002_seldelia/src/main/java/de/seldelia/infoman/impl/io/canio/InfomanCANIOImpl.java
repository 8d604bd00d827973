/*
 * Bridges an I/O controller on a CAN bus to the shared blackboard by keeping the state of each
 * configured signal in a map from signal name to its parsed mappings. The constructor parses the
 * mappings from the configuration and derives the heartbeat, counter heartbeat and
 * change-notification message IDs from the base ID. Once start has added the filters to the bus,
 * canBusOnMessage routes each incoming frame to a decoder, and the decoder writes the new input,
 * analog or counter values into the mappings and the blackboard. In the other direction, a
 * blackboard observer on each output item calls setDigitalOutputPort, which sends one frame
 * carrying all four output bits. Error listeners are told when the heartbeat task sees no
 * heartbeat between two of its runs.
 */
package de.seldelia.infoman.impl.io.canio;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.io.can.CANMessageFilter;
import de.seldelia.infoman.io.can.CANReceiver;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Default implementation of infoman canio.
 */
public class InfomanCANIOImpl implements InfomanCANIO, CANReceiver {

    /**
     * Log.
     */
    private static final Log log = LogFactory.getLog(InfomanCANIOImpl.class);
    
    /**
     * CAN message offset for the I/O heartbeat
     */
    protected static final int HEARTBEAT_MSG_ID_OFFSET = 24; // 0x18

    /**
     * CAN message offset for notification of I/O state changes.
     */
    protected static final int NOTIFY_IO_CHANGED_MSG_ID_OFFSET = 11; // 0x0B
    
    /**
     * Base key used to configure IOMappings through 
     * configuration parameters. 
     */
    protected static final String MAPPING_CONFIG_PREFIX 
        = "can.io.mapping";

    private static final String HEX_PREFIX = "0x";
    private static final int HEX_RADIX = 16;

    /** 
     * Property 'can identifier. */
    protected static final String ID = "id";

    /** 
     * Property blackboard item name. */
    protected static final String ITEM = "item";
    
    /**
     * Property INFOMAN signal name. */
    protected static final String NAME = "name";
    
    /**
     * Property optional string. */
    protected static final String OPTIONS = "opt";
    
    /**
     * Signal prefix for a digital input. <code>in<x></code>. */
    protected static final String DIGITAL_INPUT_PREFIX = "in";
    
    /**
     * Signal prefix for a digital output. <code>out<x></code>. */
    protected static final String DIGITAL_OUTPUT_PREFIX = "out";
    
    /**
     * Signal prefix for an analog input. <code>ai<x></code>. */
    protected static final String ANALOG_INPUT_PREFIX = "ai";
    
    /**
     * Signal prefix for a counter. <code>c<x></code>. */
    protected static final String COUNTER_PREFIX = "c";

    /**
     * Carries every frame this class sends, and holds the filters that start adds and stop
     * removes.
     */
    private final CANBus can;
    
    /**
     * Holds a list of all mapped signals. <code>Map<String, List<IOMapping>></code>. 
     */
    private final Map mappings = new HashMap();

    /**
     * Guarded by synchronizing on the vector itself, both in addListener and in fireCANIOError.
     */
    private final Vector /* <InfomanCANIOListener> */ eventListeners = new Vector();
    
    /**
     * Offset base for every message ID used here, checked in the constructor to lie in 0..2047.
     */
    private final int baseMessageId;
    
    private CANMessage readFirmwareCmd;
    
    private CANMessageFilter heartbeatFilter;

    private CANMessageFilter counterHeartbeatFilter;

    private CANMessageFilter notifyIOChangeFilter;
    
    /**
     * Reports an error to the listeners if no heartbeat was received.
     */
    private HeartbeatTimeoutTask heartBeatTimeoutTask;
    
    /**
     * CAN message IDs.
     */
    private int heartBeatMsgId;
    /**
     * Set in setupCommandsAndFilters to the base ID plus 11 and compared in canBusOnMessage, so it
     * is only valid after the constructor has finished.
     */
    private int notifyIOChangeMsgId;

    /**
     * Create a new instance of <code>InfomanCANIOImpl</code>.
     * 
     * @param can a {@link CANBus} the IO interface is operating on, not <code>null</code>.
     * @param baseMessageId the base message ID is added to all messages send/received by 
     *        the I/O controller, range [0, 2047].
     * @param configuration properties holding the IO mappings
     */
    public InfomanCANIOImpl(CANBus can, int baseMessageId, Properties configuration) {

        if (can == null) {
            throw new IllegalArgumentException("parameter 'can' cannot be null");
        }
        // The check covers only the base ID; the offsets of up to 0x18 + 1 are added to it later.
        if ((baseMessageId < 0) 
                || (baseMessageId > 2047)) {
            throw new IllegalArgumentException("base message id must be a valid 11-bit identifier");
        }
        this.can = can;
        this.baseMessageId = baseMessageId;
        
        initMapping(configuration);
        // Derives the message IDs and builds the filters, so start has something to register.
        // Nothing is received before start is called.
        setupCommandsAndFilters();
    }
    
    public void addListener(final InfomanCANIOListener listener) {
        synchronized (eventListeners) {
            // Vector.contains compares with equals, so a listener that is already registered is
            // not added again and is notified only once per error.
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    /* (non-Javadoc)
     * @see de.seldelia.infoman.io.can.CANReceiver#canBusOnError(java.io.IOException)
     */
    public void canBusOnError(IOException e) {
        // Bus errors are only logged; listeners are not told through fireCANIOError.
        log.error("runs into", e);
    }

    /* (non-Javadoc)
     * @see de.seldelia.infoman.io.can.CANReceiver#canBusOnMessage(de.seldelia.infoman.io.can.CANMessage)
     */
    public void canBusOnMessage(CANMessage msg) {
        // Worked example with a base ID of 0x100: frames 0x118 and 0x119 are heartbeats, 0x10B is
        // a change notification, and every other ID is traced and dropped.
        if ((msg.getId() == heartBeatMsgId) || (msg.getId() == heartBeatMsgId + 1)) {
            heartBeatEvent(msg);
        } else if (msg.getId() == notifyIOChangeMsgId) {
            notifyIOChangeEvent(msg);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("received unkown message: " + msg);
            }            
        }           
    }

    /**
     * Sends the one-byte read command on ID base+1 and blocks in writeSynchrone until the reply
     * comes, passing the base ID as the second argument. The text is then built by ByteUtils from
     * the reply data, starting at byte 1.
     */
    public String getFirmWare() throws IOException {        
        CANMessage response = can.writeSynchrone(readFirmwareCmd, baseMessageId);
        return ByteUtils.toString(response.getData(), 1, 6);
    }
    
    /**
     * The text is split into properties by ConfigParserUtil. The keys item, name and opt fill the
     * blackboard name, signal name and options, and a missing key leaves that field null.
     */
    public IOMapping parseMapping(String mappingText) {
        Properties mappingTexts = ConfigParserUtil.parseConfig(mappingText);
        
        IOMapping mapping = new IOMapping();
        mapping.setBlackboardName(mappingTexts.getProperty(ITEM));
        mapping.setSignalName(mappingTexts.getProperty(NAME));
        mapping.setOptions(mappingTexts.getProperty(OPTIONS));
        return mapping;
    }
    
    /**
     * Worked example: port 3 gives the key out3. If that signal is not mapped, nothing is stored
     * and nothing is sent. Only the first mapping listed for the signal takes the new value.
     */
    public void setDigitalOutputPort(int digitalOutputPort, boolean value) {
        
        String digitalOutputPortString 
            = DIGITAL_OUTPUT_PREFIX + digitalOutputPort;

        if (mappings.containsKey(digitalOutputPortString)) {
            List mappingsToSignal = (List)mappings.get(digitalOutputPortString);

            if (value) {
                ((IOMapping)mappingsToSignal.get(0)).setValue(1);
            } else {
                ((IOMapping)mappingsToSignal.get(0)).setValue(0);
            }
            // Sends the whole output byte built from out1 to out4, not only the port that changed.
            sendCANMessageToSetDigitalOutputPort();
        }
    }

    public void start() throws IOException {
        log.trace("start() begin");
        // Filters are added in the same order that stop removes them.
        can.addFilter(heartbeatFilter);
        can.addFilter(counterHeartbeatFilter);
        can.addFilter(notifyIOChangeFilter);
        log.debug("start() done");
    }

    public void stop() throws IOException {
        log.trace("stop() begin");
        can.removeFilter(heartbeatFilter);
        can.removeFilter(counterHeartbeatFilter);
        can.removeFilter(notifyIOChangeFilter);
        log.debug("stop() done");
    }
    
    protected void fireCANIOError(Throwable ex) {
        log.trace("fireCANIOError()");
        synchronized (eventListeners) {
            // Each listener is called in its own try block, so one that throws is logged and the
            // rest are still notified.
            for (Iterator it = eventListeners.iterator(); it.hasNext();) {
                InfomanCANIOListener l = (InfomanCANIOListener)it.next();
                try {
                    l.infomanCANIOError(ex);
                } catch (Throwable t) {
                    log.error("runs during notify listener into", t);
                }
            }
        }
    }

    protected void heartBeatEvent(CANMessage msg) {

        // The task may be null; when it is, heartbeats are decoded but no liveness is recorded.
        if (heartBeatTimeoutTask != null) {
            heartBeatTimeoutTask.heartbeatReceived = true;
        }
        
        // A frame on base+24 carries the digital input mask in byte 1 and the two analog values in
        // bytes 3–4 and 5–6. The frame on base+25 carries counter 1 in bytes 0–1 and counter 2 in
        // bytes 2–3.
        if (msg.getId() == baseMessageId + HEARTBEAT_MSG_ID_OFFSET) {

            // digital ports and both analog inputs
            setDigitalIOPortsFromCanMessage(msg.getData()[1]);
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 3, "ai1");
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 5, "ai2");
        } else {
            // both counters
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 0, "c1");
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 2, "c2");
        }
    }

    /**
     * Initializes the IO mapping, which was configured through 
     * the configuration parameters.
     */
    protected void initMapping(Properties configuration) {

        IOMapping ioMapping;

        // Every value found under the can.io.mapping key becomes one IOMapping. Entries are parsed
        // independently, so one bad entry does not stop the others.
        String[] mappingsTemp = ConfigParserUtil.getStringArray(configuration, MAPPING_CONFIG_PREFIX);
        for (int i = 0; i < mappingsTemp.length; i++) {
            try {
                ioMapping = parseMapping(mappingsTemp[i]); 
                if (log.isTraceEnabled()) {
                    log.debug("mapping parsed: " + ioMapping);
                }
                // If the entry has no name, getSignalName returns null and new String throws
                // NullPointerException. The catch below logs this and skips the entry.
                String signalNameKey = new String(ioMapping.getSignalName());
                List mappingsToSignal;
                if (mappings.containsKey(signalNameKey)) {
                    mappingsToSignal = (List)mappings.get(signalNameKey);
                } else {
                    mappingsToSignal = new ArrayList();
                    mappings.put(signalNameKey, mappingsToSignal);
                }
                // Several entries with the same signal name share one list, but the port methods
                // read and write only element 0.
                mappingsToSignal.add(ioMapping);

                // Output signals such as out2 register an observer on their blackboard item.
                // Changes to that item then reach setDigitalOutputPort through
                // CanIODigitalOutputHandler.
                if (ioMapping.getSignalName().startsWith(DIGITAL_OUTPUT_PREFIX)) {
                    Main.blackboard.addObserver(
                        new CanIODigitalOutputHandler(this), 
                        ioMapping.getBlackboardName());
                }
            } catch (Throwable t) { 
                // The log line names the failing entry by its index and its text.
                log.error("runs during parse mapping into a problem '" + MAPPING_CONFIG_PREFIX 
                    + i + "=" + mappingsTemp[i] + "'", t);
            }
        }
    }
    
    protected void notifyIOChangeEvent(CANMessage msg) {
        // Byte 0 selects what changed. Code 1 is the digital mask in byte 1; codes 2 to 5 are ai1,
        // ai2, c1 and c2, read from bytes 1–2.
        switch (msg.getData()[0]) {
            case 1:
                setDigitalIOPortsFromCanMessage(msg.getData()[1]);
                break;
            case 2:
                setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 1, "ai1");
                break;
            case 3:
                setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 1, "ai2");
                break;
            case 4:
                setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 1, "c1");
                break;
            case 5:
                setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 1, "c2");
                break;
            // Unknown change codes are ignored without logging.
            default:
            };
    }
    
    protected void setupCommandsAndFilters() {
        
        // Worked example with base 0x100: heartbeat 0x118, counter heartbeat 0x119, change
        // notification 0x10B and firmware read on 0x101.
        heartBeatMsgId = baseMessageId + HEARTBEAT_MSG_ID_OFFSET;
        heartbeatFilter = new CANMessageFilter(heartBeatMsgId);
        heartbeatFilter.setInterval(5000L);
        counterHeartbeatFilter = new CANMessageFilter(heartBeatMsgId + 1);

        notifyIOChangeMsgId = baseMessageId + NOTIFY_IO_CHANGED_MSG_ID_OFFSET;
        notifyIOChangeFilter = new CANMessageFilter(notifyIOChangeMsgId);
        notifyIOChangeFilter.setInterval(1L);
        
        readFirmwareCmd = new CANMessage(baseMessageId + 1, new int[]{ 0x00 });
    }

    private void sendCANMessageToSetDigitalOutputPort() {
        
        try {
            byte[] data = new byte[1];
            // Packs out1 to out4 into bits 0 to 3. For example, out1 and out3 at 1 give 0x05. An
            // unmapped output leaves its bit at 0.
            for (int i = 1; i<=4; i++) {

                String digitalOutputPortString 
                    = DIGITAL_OUTPUT_PREFIX + i;

                if (mappings.containsKey(digitalOutputPortString)) {
                    List mappingsToSignal = (List)mappings.get(digitalOutputPortString);
        
                    if (((IOMapping)mappingsToSignal.get(0)).getValue() == 1) {
                        data[0] |= 1 << (i - 1);
                    }
                }
            }

            log.debug("CAN Message to set digital outputport. Data =>" + ByteUtils.toString(data));

            // The output frame goes to base+0x0F, and the base ID is passed to writeSynchrone as
            // its second argument.
            CANMessage msg = new CANMessage(baseMessageId + 0x0f, data);
            can.writeSynchrone(msg, baseMessageId);
        } catch (IOException e) {
            // A failed send is only logged at debug level. The new value stays stored in the
            // mapping anyway.
            log.debug("Set digital output ports runs into :", e);
        }
    }

    private void setAnalogIOOrCounterPortsFromCanMessage(byte[] canMsgData, 
                                                 	     int startPos, 
                                                         Object signalKey) {
        
        // Signals that are not configured are skipped, so frames may carry values nobody maps.
        List mappingsToSignal = (List)mappings.get(signalKey);
        if (mappingsToSignal == null) {
            return;
        }

        ((IOMapping)mappingsToSignal.get(0)).setValue(
            ByteUtils.convertByte2int(canMsgData, startPos, (startPos + 1), 0)
        );
        
        // The decoded value is stored both in the first mapping and on the blackboard as an
        // Integer under that mapping's item name.
        Main.blackboard.put(((IOMapping)mappingsToSignal.get(0)).getBlackboardName(), 
                            new Integer(((IOMapping)mappingsToSignal.get(0)).getValue()));        
    }

    private void setDigitalIOPortsFromCanMessage(byte interestingMask) {
        
        log.info("Digital IO Ports set to :" + interestingMask);

        // Bit i-1 of the mask drives input in<i>. For example, mask 0x05 sets in1 and in3 to 1 and
        // in2 to 0.
        for (int i = 1; i<=8; i++) {
            String digitalInputPortKey = DIGITAL_INPUT_PREFIX + i;
            if (mappings.containsKey(digitalInputPortKey)) {
                List mappingsToSignal = (List)mappings.get(digitalInputPortKey);

                // The byte is signed, but the test masks a single bit, so bit 7 (in8) is still
                // read correctly when the byte is negative.
                if ((interestingMask & (1<<(i-1))) != 0) {
                    ((IOMapping)mappingsToSignal.get(0)).setValue(1);
                } else {
                    ((IOMapping)mappingsToSignal.get(0)).setValue(0);
                }
                Main.blackboard.put(((IOMapping)mappingsToSignal.get(0)).getBlackboardName(), 
                                    new Integer(((IOMapping)mappingsToSignal.get(0)).getValue()));
            }
        }
    }
    
    
    /**
     * Liveness check for the heartbeat. Each run reads the flag that heartBeatEvent sets. If no
     * heartbeat arrived since the previous run, listeners get an alive-timeout error; otherwise
     * the flag is cleared for the next period.
     */
    static class HeartbeatTimeoutTask extends TimerTask {

        /**
         * Volatile because the receive path sets the flag and the timer thread reads and clears
         * it.
         */
        volatile boolean heartbeatReceived;
        
        private final InfomanCANIOImpl owner;

        HeartbeatTimeoutTask(InfomanCANIOImpl owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                if (!heartbeatReceived) {
                    owner.fireCANIOError(new InfomanCANIOAliveTimeoutException());
                } else {
                    heartbeatReceived = false;
                }
            } catch (Exception ex) {
                // Exceptions are logged so that one failing run does not end the timer task.
                log.error("runs into", ex);
            }
        }
    }
   
    /**
     * Turns a Boolean written to a mapped output's blackboard item into a port number and sends it
     * to the outer instance.
     */
    class CanIODigitalOutputHandler implements BlackboardItemObserver {

        private InfomanCANIOImpl can;

        public CanIODigitalOutputHandler(InfomanCANIOImpl infomanCANIO) {
            this.can = infomanCANIO;
        }
        
        public void blackboardItemChanged(String key, Object item) {
            if (item instanceof Boolean) {
                Boolean value = (Boolean)item;
                // The port number is the text after the first out in the item key. For example,
                // the key io.out3 gives 3, so the key must end in digits after out.
                int outputNumber = Integer.parseInt(key.substring(key.indexOf(DIGITAL_OUTPUT_PREFIX)+DIGITAL_OUTPUT_PREFIX.length()));
                can.setDigitalOutputPort(outputNumber, value.booleanValue());
            } else {
                // Non-Boolean and null values are logged and never reach the bus.
                if (log.isErrorEnabled()) {
                    if (item != null) {
                        log.error("CanIODigitalOutputHandler can't deal with " 
                                + item + " class: " + item.getClass());
                    } else {
                        log.error("CanIODigitalOutputHandler item set to null. key: " + key);
                    }
                }
            }
        }
    }
}
