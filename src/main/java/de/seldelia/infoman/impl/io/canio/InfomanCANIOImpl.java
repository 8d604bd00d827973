/*
 * Links a CAN I/O module to the blackboard in both directions. The constructor checks the bus and
 * base ID, groups the "can.io.mapping" entries by signal name in the shared mappings map, and
 * derives the message IDs, filters and firmware command from the base ID. start() registers those
 * filters and this receiver on the bus and schedules a heartbeat watchdog on the timer. Heartbeat
 * and change frames are decoded into mapping values and written to the blackboard under each
 * mapping's item name. Boolean blackboard changes on "out" items flow back as a one-byte output
 * mask, and watchdog timeouts reach the listeners through fireCANIOError.
 */
package de.seldelia.infoman.impl.io.canio;

import de.seldelia.infoman.Main;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation on a <code>CANBus</code>.
 * <p>
 * The CAN message IDs are relative to the base message ID:
 * <ul>
 * <li>Base +1: read firmware</li>
 * <li>Base +11: notification of changed I/O</li>
 * <li>Base +15: set digital outputs</li>
 * <li>Base +24 and Base +25: heartbeat with the digital inputs, analog inputs and counters</li>
 * </ul>
 */
public class InfomanCANIOImpl implements InfomanCANIO, CANReceiver
{
    @Override
    public void addListener(InfomanCANIOListener listener)
    {
        // The lock is the Vector itself, which fireCANIOError also holds while iterating, so a
        // listener cannot be added in the middle of a notification run.
        synchronized (eventListeners)
        {
            // Registering the same listener twice (by equals) has no effect, so it is notified
            // once per error.
            if (!eventListeners.contains(listener))
            {
                eventListeners.add(listener);
            }
        }
    }

    @Override
    public void canBusOnError(IOException ex)
    {
        // Bus errors are only logged here; in this class, listeners get errors only through
        // fireCANIOError, which the heartbeat watchdog calls.
        if (log.isErrorEnabled())
        {
            log.error("runs into", ex);
        }
    }

    /**
     * Dispatches heartbeat and I/O change notifications.
     */
    @Override
    public void canBusOnMessage(de.seldelia.infoman.io.can.CANMessage msg)
    {
        // Both heartbeat frames share one handler, which tells them apart by ID. With base 0x200,
        // the heartbeats are 0x218 and 0x219 and the change notification is 0x20B.
        if (msg.getId() == heartBeatMsgId || msg.getId() == heartBeatMsgId + 1)
        {
            heartBeatEvent(msg);

        } else if (msg.getId() == notifyIOChangeMsgId)
        {
            notifyIOChangeEvent(msg);

        } else
        {
            if (log.isTraceEnabled())
            {
                log.trace("received unkown message: " + msg);
            }
        }
    }

    public String getFirmWare() throws IOException
    {
        // Sends the command built in setupCommandsAndFilters (ID base+1, one data byte 0) and
        // blocks until a response arrives, so it needs setupCommandsAndFilters to have run, which
        // the constructor does.
        de.seldelia.infoman.io.can.CANMessage response = can.writeSynchrone(readFirmwareCmd, baseMessageId);
        // Byte 0 of the response is skipped; the firmware text is read from index 1 onward.
        return ByteUtils.toString(response.getData(), 1, 6);
    }

    /**
     * Keys that are absent leave the matching field null. For example, parsed properties with
     * name=in3 and item=X give a mapping for signal "in3" whose value goes to blackboard item X.
     */
    public IOMapping parseMapping(String value)
    {
        Properties p = ConfigParserUtil.parseConfig(value);
        IOMapping result = new de.seldelia.infoman.impl.io.canio.IOMapping();

        result.setBlackboardName(p.getProperty(ITEM));
        result.setSignalName(p.getProperty(NAME));
        result.setOptions(p.getProperty(OPTIONS));

        return result;
    }

    public void setDigitalOutputPort(int portnumber, boolean mode)
    {
        // Port 2 gives key "out2". An unmapped port is ignored and no CAN message is sent.
        String key = DIGITAL_OUTPUT_PREFIX + portnumber;
        if (mappings.containsKey(key))
        {
            // Only the first mapping registered for the name stores the value that
            // sendCANMessageToSetDigitalOutputPort reads.
            List iolist = (List) mappings.get(key);
            if (mode)
            {
                ((IOMapping) iolist.get(0)).setValue(1);
            } else
            {
                ((IOMapping) iolist.get(0)).setValue(0);
            }

            // The message carries all four outputs, so the whole mask is rebuilt and sent even
            // when only one port changed.
            sendCANMessageToSetDigitalOutputPort();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start() throws IOException
    {
        if (log.isTraceEnabled())
        {
            log.trace("start() begin");
        }

        // filters can only be changed while the bus is closed
        boolean wasOpen = can.isOpen();
        if (wasOpen)
        {
            can.close();
        }
        // Adds one filter per message ID this class handles; the listeners below route those same
        // IDs to canBusOnMessage.
        can.addFilter(heartbeatFilter);
        can.addFilter(heartbeatCounterFilter);
        can.addFilter(notifyIOChangeFilter);
        can.addListener(heartBeatMsgId, this);
        can.addListener(heartBeatMsgId + 1, this);
        can.addListener(notifyIOChangeMsgId, this);
        // A new watchdog is made on each start; its first check runs one full timeout after start,
        // so the device has that long to send its first heartbeat.
        heartBeatTimeoutTask = new HeartbeatTimeoutTask(this);
        timer.schedule(heartBeatTimeoutTask, DEFAULT_HEARTBEAT_TIMEOUT, DEFAULT_HEARTBEAT_TIMEOUT);
        // Reopens only a bus that was open on entry, so a closed bus stays closed and is left for
        // its owner to open.
        if (wasOpen)
        {
            can.open();
        }

        if (log.isDebugEnabled())
        {
            log.debug("start() done");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stop() throws IOException
    {
        if (log.isTraceEnabled())
        {
            log.trace("stop() begin");
        }

        // start() must have run first, because heartBeatTimeoutTask is only created there and is
        // null before that.
        heartBeatTimeoutTask.cancel();
        can.removeFilter(heartbeatFilter);
        can.removeFilter(heartbeatCounterFilter);
        can.removeFilter(notifyIOChangeFilter);

        if (log.isDebugEnabled())
        {
            log.debug("stop() done");
        }
    }

    /**
     * Runs on the Timer thread when the watchdog fires.
     */
    protected void fireCANIOError(Throwable ex)
    {
        if (log.isTraceEnabled())
        {
            log.trace("fireCANIOError()");
        }
        synchronized (eventListeners)
        {
            for (Iterator i = eventListeners.iterator(); i.hasNext();)
            {
                InfomanCANIOListener l = (InfomanCANIOListener) i.next();
                // Each listener is guarded on its own, so one that throws is logged and the rest
                // are still notified.
                try
                {
                    l.infomanCANIOError(ex);
                }
                catch (Throwable xyz)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("runs during notify listener into", xyz);
                    }
                }
            }
        }
    }

    protected void heartBeatEvent(de.seldelia.infoman.io.can.CANMessage msg)
    {
        // heartbeat received
        if (heartBeatTimeoutTask != null)
        {
            // Setting the flag stops the watchdog's next run from reporting a timeout.
            heartBeatTimeoutTask.heartbeatReceived = true;
        }

        // Frame base+24 holds the digital input mask in byte 1 and two-byte analog values at
        // indexes 3 (ai1) and 5 (ai2); byte 0 is not read. Frame base+25 holds two-byte counters
        // at indexes 0 (c1) and 2 (c2).
        if (msg.getId() == baseMessageId + HEARTBEAT_MSG_ID_OFFSET)
        {
            setDigitalIOPortsFromCanMessage(msg.getData()[0 + 1]);
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 1 + 2, "ai1");
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 1 + 4, "ai2");

        } else
        {
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 0, "c1");
            setAnalogIOOrCounterPortsFromCanMessage(msg.getData(), 2, "c2");
        }
    }

    protected void initMapping(Properties config)
    {
        // Every value under the prefix becomes one mapping, and entries sharing a signal name are
        // appended to the same list in array order.
        String[] values = ConfigParserUtil.getStringArray(config, MAPPING_CONFIG_PREFIX);
        for (int i = 0; i < values.length; i++)
        {
            try
            {
                IOMapping mapping = parseMapping(values[i]);

                if (log.isTraceEnabled())
                {
                    log.debug("mapping parsed: " + mapping);
                }

                List iolist;
                // A missing "name" makes this throw NullPointerException; the catch below logs it
                // and moves on to the next entry.
                String key = new String(mapping.getSignalName());
                if (mappings.containsKey(key))
                {
                    iolist = (List) mappings.get(key);

                } else
                {
                    iolist = new ArrayList();
                    mappings.put(key, iolist);
                }

                iolist.add(mapping);

                // Only output mappings observe the blackboard. For example, name out3 with item X
                // makes every later change of X call setDigitalOutputPort(3, ...).
                if (mapping.getSignalName().startsWith("out"))
                {
                    // Digital Output Handler erzeugen für blackboard der die Änderungen der Digital Outputs an die CAN4Linux mitteilen
                    CanIODigitalOutputHandler handler = new CanIODigitalOutputHandler(this);
                    handler.signalName = mapping.getSignalName();
                    Main.blackboard.addObserver(handler, mapping.getBlackboardName());
                }
            }
            catch (Throwable ex)
            {
                if (log.isErrorEnabled())
                {
                    log.error(
                            "runs during parse mapping into a problem 'can.io.mapping" + i + "=" + values[i] + "'", ex);
                }
            }
        }
    }

    protected void notifyIOChangeEvent(de.seldelia.infoman.io.can.CANMessage msg)
    {
        // Byte 0 picks what changed: 1 is the digital mask in byte 1; 2 to 5 are ai1, ai2, c1 and
        // c2, each a two-byte value from index 1. Other codes are ignored.
        switch (msg.getData()[0])
        {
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

            default:
                break;
        }
    }

    /**
     * Must run before start(), which registers these filters and IDs. With base 0x200 it yields
     * heartbeat 0x218, counter heartbeat 0x219, notification 0x20B and firmware command 0x201.
     */
    protected void setupCommandsAndFilters()
    {
        heartBeatMsgId = baseMessageId + HEARTBEAT_MSG_ID_OFFSET;
        heartbeatFilter = new de.seldelia.infoman.io.can.CANMessageFilter(heartBeatMsgId);
        // Only the heartbeat and notification filters get an explicit interval; the counter filter
        // keeps whatever default CANMessageFilter has.
        heartbeatFilter.setInterval(5000);

        heartbeatCounterFilter = new de.seldelia.infoman.io.can.CANMessageFilter(heartBeatMsgId + 1);

        notifyIOChangeMsgId = baseMessageId + NOTIFY_IO_CHANGED_MSG_ID_OFFSET;
        notifyIOChangeFilter = new de.seldelia.infoman.io.can.CANMessageFilter(notifyIOChangeMsgId);
        notifyIOChangeFilter.setInterval(1);

        readFirmwareCmd = new de.seldelia.infoman.io.can.CANMessage(baseMessageId + 1, new int[]
            { 0 });
    }

    private void sendCANMessageToSetDigitalOutputPort()
    {
        try
        {
            byte[] data = new byte[1];
            // Bit i-1 is set when output i is mapped and its first mapping holds 1. For example,
            // out1 and out3 at 1 give 0b0101, which is 5. Unmapped outputs stay 0.
            for (int i = 1; i <= 4; ++i)
            {
                String key = DIGITAL_OUTPUT_PREFIX + i;

                if (mappings.containsKey(key))
                {
                    List iolist = (List) mappings.get(key);

                    if (((IOMapping) iolist.get(0)).getValue() == 1)
                    {
                        data[0] |= (1 << (i - 1));
                    }
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("CAN Message to set digital outputport. Data =>" + ByteUtils.toString(data));
            }

            de.seldelia.infoman.io.can.CANMessage canMsg =
                    new de.seldelia.infoman.io.can.CANMessage(baseMessageId + 15, data);
            // Sent to base+15, which is 0x20F for base 0x200, and waits for the write to complete.
            can.writeSynchrone(canMsg, baseMessageId);
        }
        catch (IOException e)
        {
            // A failed write is only logged at debug level; the stored mapping values stay
            // changed, so the next successful send carries them.
            if (log.isDebugEnabled())
            {
                log.debug("Set digital output ports runs into :", e);
            }
        }
    }

    private void setAnalogIOOrCounterPortsFromCanMessage(byte[] Data, int beginIndex, Object key)
    {
        // An unmapped name such as "ai2" with no config entry means the value is dropped and the
        // blackboard is not touched.
        List iolist = (List) mappings.get(key);
        if (iolist == null)
        {
            return;
        }
        ((IOMapping) iolist.get(0)).setValue(ByteUtils.convertByte2int(Data, beginIndex, 2, 0));

        // The value is stored on the first mapping and then put on the blackboard as an Integer
        // under that mapping's item name.
        Main.blackboard.put(((IOMapping) iolist.get(0)).getBlackboardName(), new Integer(((IOMapping) iolist.get(0))
                .getValue()));
    }

    private void setDigitalIOPortsFromCanMessage(byte portSet)
    {
        if (log.isInfoEnabled())
        {
            log.info("Digital IO Ports set to :" + portSet);
        }

        // Inputs 1 to 8 match bits 0 to 7. For example, a mask of 0x05 sets in1=1, in2=0 and
        // in3=1, and every mapped input is written to the blackboard whether or not it changed.
        for (int i = 1; i <= 8; ++i)
        {
            String key = DIGITAL_INPUT_PREFIX + i;
            if (mappings.containsKey(key))
            {
                List iolist = (List) mappings.get(key);

                // The byte widens with sign extension, so a negative mask such as 0x80 still has
                // bit 7 set and in8 reads 1.
                if ((portSet & 1 << ((i) - 1)) != 0)
                {
                    ((IOMapping) iolist.get(0)).setValue(1);
                } else
                {
                    ((IOMapping) iolist.get(0)).setValue(0);
                }

                Main.blackboard.put(((IOMapping) iolist.get(0)).getBlackboardName(), new Integer(((IOMapping) iolist
                        .get(0)).getValue()));
            }
        }
    }

    /**
     * Watchdog run by the timer once per DEFAULT_HEARTBEAT_TIMEOUT. A run that finds no heartbeat
     * since the previous run reports an alive timeout, and it keeps reporting on every later run
     * until heartbeats return.
     */
    static class HeartbeatTimeoutTask extends TimerTask
    {
        /**
         * Written by the CAN receive thread in heartBeatEvent and read and cleared on the Timer
         * thread; volatile makes each thread see the other's write.
         */
        volatile boolean heartbeatReceived;
        private final InfomanCANIOImpl owner;

        /**
         *  Create a new HeartbeatTimeoutTask
         */
        HeartbeatTimeoutTask(InfomanCANIOImpl owner)
        {
            this.owner = owner;
        }

        /* (non-Javadoc)
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run()
        {
            try
            {
                if (!heartbeatReceived)
                {
                    owner.fireCANIOError(new InfomanCANIOAliveTimeoutException());

                } else
                {
                    // next time wait for a new one
                    heartbeatReceived = false;
                }
            }
            catch (Exception ex)
            {
                // Catching here keeps the exception from leaving run(), which would stop the Timer
                // and end the watchdog.
                if (log.isErrorEnabled())
                {
                    log.error("runs into", ex);
                }
            }
        }
    }

    /**
     * This class outputs the Digital Outputs after each Change.
     */
    class CanIODigitalOutputHandler implements BlackboardItemObserver
    {
        public CanIODigitalOutputHandler(InfomanCANIOImpl infomanCANIOImpl)
        {
            this.infomanCANIOImpl = infomanCANIOImpl;
        }

        private InfomanCANIOImpl infomanCANIOImpl;

        private String signalName;

        /**
         * Only Boolean items drive an output; anything else, including null, is logged and
         * ignored.
         */
        public void blackboardItemChanged(String key, Object item)
        {
            if (item instanceof Boolean)
            {
                boolean value = ((Boolean) item).booleanValue();

                // the port number follows the "out" prefix
                int prefixIndex = signalName.indexOf("out");
                // Takes the digits after "out", so "out2" gives port 2. Handlers are only made for
                // names starting with "out", so prefixIndex is 0 here; a non-numeric suffix makes
                // parseInt throw NumberFormatException back into the blackboard call.
                int portIndex = prefixIndex < 0 ? 0 : prefixIndex + "out".length();
                infomanCANIOImpl.setDigitalOutputPort(Integer.parseInt(signalName.substring(portIndex)), value);

            } else if (log.isErrorEnabled())
            {
                if (item != null)
                {
                    log.error("CanIODigitalOutputHandler can't deal with " + item + " class: " + item.getClass());

                } else
                {
                    log.error("CanIODigitalOutputHandler item set to null. key: " + key);
                }
            }
        }
    }

    /**
     * Creates a new <code>InfomanCANIOImpl</code> for the specified
     * <code>CANBus</code> and the specified base address.
     * <p>
     * @exception IllegalArgumentException if given <code>CANBus</code> is null.
     *    if base message Id is less than <code>0</code> or greater than
     *    <code>2047</code>.
     */
    public InfomanCANIOImpl(de.seldelia.infoman.io.can.CANBus can, int baseMessageId, Properties properties)
    {
        if (can == null)
        {
            throw new IllegalArgumentException("parameter 'can' cannot be null");
        }

        // CAN standard identifiers are 11 bits wide, which allows values 0 to 2047.
        if (baseMessageId < 0 || baseMessageId > 2047)
        {
            throw new IllegalArgumentException("base message id must be a valid 11-bit identifier");
        }

        this.can = can;
        this.baseMessageId = baseMessageId;

        // Mappings are built before the IDs are derived; the output handlers registered here use
        // only the mappings and baseMessageId, which is already set.
        initMapping(properties);

        setupCommandsAndFilters();
    }
    /**
     * Loads a class by name.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);

        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error, so a class that cannot be found fails the
            // static log initialization instead of returning null.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cached <code>Class</code> object to avoid recreation.
     */
    static Class infomanCANIOImplClass;

    /** Logging. */
    private final static Log log = LogFactory
            .getLog(infomanCANIOImplClass == null
                    ? infomanCANIOImplClass = loadClass("de.seldelia.infoman.impl.io.canio.InfomanCANIOImpl")
                    : infomanCANIOImplClass);

    /** Interval in ms in which at least one heartbeat must be received. */
    private static final int DEFAULT_HEARTBEAT_TIMEOUT = 10000;

    /** Offset of the heartbeat message ID. */
    protected static final int HEARTBEAT_MSG_ID_OFFSET = 24;

    /** Offset of the I/O change notification message ID. */
    protected static final int NOTIFY_IO_CHANGED_MSG_ID_OFFSET = 11;

    /** <code>"can.io.mapping"</code>. */
    protected static final String MAPPING_CONFIG_PREFIX = "can.io.mapping";

    /** <code>"id"</code>. */
    protected static final String ID = "id";

    /** <code>"item"</code>. */
    protected static final String ITEM = "item";

    /** <code>"name"</code>. */
    protected static final String NAME = "name";

    /** <code>"opt"</code>. */
    protected static final String OPTIONS = "opt";

    /** <code>"in"</code>. */
    protected static final String DIGITAL_INPUT_PREFIX = "in";

    /** <code>"out"</code>. */
    protected static final String DIGITAL_OUTPUT_PREFIX = "out";

    /** <code>"ai"</code>. */
    protected static final String ANALOG_INPUT_PREFIX = "ai";

    /** <code>"c"</code>. */
    protected static final String COUNTER_PREFIX = "c";

    /** Lists of <code>IOMapping</code> by signal name. */
    private final Map mappings = new HashMap();

    /** <code>Timer</code> of the heartbeat timeout. */
    private final Timer timer = new Timer();

    /** Registered <code>InfomanCANIOListener</code>s. */
    private final Vector eventListeners = new Vector();

    /** <code>CANBus</code> on which this instance configures, command and listens. */
    private final de.seldelia.infoman.io.can.CANBus can;

    /**
     * The base message ID all CAN message IDs are relative to.
     */
    private final int baseMessageId;

    /**
     * <code>CANMessage</code> to read the firmware.
     */
    private de.seldelia.infoman.io.can.CANMessage readFirmwareCmd;

    /**
     * <code>CANMessageFilter</code> for the heartbeat messages.
     */
    private de.seldelia.infoman.io.can.CANMessageFilter heartbeatFilter;

    /**
     * <code>CANMessageFilter</code> for the second heartbeat message.
     */
    private de.seldelia.infoman.io.can.CANMessageFilter heartbeatCounterFilter;

    /**
     * <code>CANMessageFilter</code> for the I/O change notifications.
     */
    private de.seldelia.infoman.io.can.CANMessageFilter notifyIOChangeFilter;

    /**
     * <code>TimerTask</code> to handle heartbeats.
     */
    private HeartbeatTimeoutTask heartBeatTimeoutTask;

    /**
     * "Heartbeat" Message ID.
     */
    private int heartBeatMsgId;

    /**
     * I/O change notification Message ID.
     */
    private int notifyIOChangeMsgId;
}
