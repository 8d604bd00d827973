/*
 * Bridges a CAN bus to an observable blackboard. init reads the configuration and builds a fresh
 * CANBus with its settings, filters and listeners, then parses the mapping entries into lists
 * keyed by message id and opens the bus. Each received message goes through canBusOnMessage to
 * updateItem, which masks the payload and turns it into a Boolean, Integer, Long, byte-array-built
 * object or formatter result. That value is written under the mapping's item when it changed. Bus
 * errors set a shared flag, can publish the exception to a blackboard item and queue an entry
 * event; the next message clears the item, can queue an exit event and resets the flag.
 */
package de.seldelia.infoman.io.can;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.plugin.InfomanPlugin;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plugin to handle e.g. the scanman events.
 * 
 * can mapping:<p>
 * can.mapping0=id=0x6E5,item=item,mask=FC,type=Boolean|Integer|Long|java.lang.String
 * 
 * can format:<p>
 * can.mapping1=id=0x6E5,item=item,mask=FC,format=ISO15765_2Message[(param1,param2)]
 * 
 * can filter:<p>
 * can.filter0=id=0x6E5,interval=100
 * 
 * can config:<p>
 * can.device=/dev/pcan32<br>
 * can.baud=500000<br>
 * can.blocking=true<br>
 * can.readEnabled=true<br>
 * can.readEnabled.timeout=1000<br>
 * can.readOnly=true
 */
public class CAN4LinuxInfomanPlugin
		implements InfomanPlugin, CANReceiver {

	private static final Log log = LogFactory.getLog(CAN4LinuxInfomanPlugin.class);

	/**
	 * Prefixes of the numbered config entries that initFilter and initMapping read.
	 */
	protected static final String FILTER_CONFIG_PREFIX = "can.filter";
	protected static final String MAPPING_CONFIG_PREFIX = "can.mapping";
	/**
	 * Keys from ID to FORMAT name fields inside a single mapping or filter value, not top-level
	 * properties.
	 */
	protected static final String ID = "id";
	private static final String HEX_PREFIX = "0x";
	private static final int HEX_RADIX = 16;
	private static final int DEFAULT_CAN_MESSAGE_LENGTH = 8;
	protected static final String MASK = "mask";
	protected static final String DELTA = "delta";
	protected static final String INTERVAL = "interval";
	protected static final String TRIGGER = "trigger";
	protected static final String TRIGGER_TYPE = "triggerType";
	protected static final String ITEM = "item";
	protected static final String TYPE = "type";
	protected static final String FORMAT = "format";
	/**
	 * Top-level property keys read by init; any key that is absent leaves the CANBus default or
	 * the field unchanged.
	 */
	protected static final String DEVICE_KEY = "can.device";
	protected static final String BAUD_KEY = "can.baud";
	protected static final String BLOCKING_KEY = "can.blocking";
	protected static final String READ_ENABLED_KEY = "can.readEnabled";
	protected static final String TIMEOUT_KEY = "can.readEnabled.timeout";
	protected static final String READONLY_KEY = "can.readOnly";
	protected static final String CAN_ERROR_ITEM_KEY = "can.error.item";
	protected static final String CAN_ERROR_EVENT_ENTRY_KEY = "can.error.entry.event";
	protected static final String CAN_ERROR_EVENT_EXIT_KEY = "can.error.exit.event";
	protected static final String SLEEPTIME_KEY = "can.sleeptime";
	protected static final String WRITE_SLEEPTIME_KEY = "can.write.sleeptime";
	protected static final String CAN_ERROR_REINIT_KEY = "can.error.reinit";
	protected static final String CAN_ERROR_REINIT_DELAY_KEY = "can.error.reinit.delay";

	private CANBus canBus;
	/**
	 * Message id as Integer mapped to a List of MessageMapping, so one message id can feed several
	 * blackboard items.
	 */
	private final Map mappings = new HashMap();
	private EventQueue eventQueue;
	private ObservableBlackboard blackboard;
	private String canErrorBlackboardItem;
	private boolean errorEntryEvent;
	private boolean errorExitEvent;
	/**
	 * Set by canBusOnError and cleared by the next received message, so the exit event is queued
	 * only once per error phase.
	 */
	private boolean errorState;

	/**
	 * Indexes mask by data's length, so the mask must be at least as long as the payload; parsed
	 * masks have 8 bytes.
	 */
	public byte[] bitAND(byte[] mask, byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (mask[i] & data[i] & 0xFF);
		}
		return result;
	}

	/**
	 * @see CANReceiver#canBusOnError(java.io.IOException)
	 */
	public void canBusOnError(IOException exception) {
		errorState = true;
		if (canErrorBlackboardItem != null) {
			blackboard.put(canErrorBlackboardItem, exception);
		}
		if (errorEntryEvent) {
			final Properties event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(5, new String[] { "CAN", exception.getMessage() });
			eventQueue.add(event);
		}
	}

	/**
	 * @see CANReceiver#canBusOnMessage(CANMessage)
	 */
	public void canBusOnMessage(CANMessage msg) {
		if (log.isDebugEnabled()) {
			log.debug(msg);
		}

		// Ids are boxed as Integer here and in initMapping so the map lookup matches.
		final List mappingsOfId = (List) mappings.get(new Integer(msg.getId()));
		if (mappingsOfId != null) {
			final Iterator it = mappingsOfId.iterator();
			while (it.hasNext()) {
				final MessageMapping mapping = (MessageMapping) it.next();

				// Mappings run in configuration order; updateItem catches its own failures, so one
				// bad mapping does not stop the rest.
				updateItem(mapping, msg);
			}

		} else if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("no mapping found for id: ").append(msg.getId()).toString());
		}

		// Any received message counts as recovery, so a stored bus exception is removed even when
		// the id has no mapping.
		if (canErrorBlackboardItem != null && blackboard.contains(canErrorBlackboardItem)) {
			blackboard.remove(canErrorBlackboardItem);
		}
		if (errorState && errorExitEvent) {
			final Properties event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(5, new String[] { "CAN", "ok" });
			eventQueue.add(event);
		}

		if (errorState) {
			errorState = false;
		}

	}

	/**
	 * Keeps the span from the first to the last nonzero mask byte, zero bytes inside it included.
	 * For example, mask 0x00FF00FF parses to [FF,00,FF,00,...], giving begin 0, end 2 and a 3-byte
	 * result. With an all-zero mask, begin stays -1 and arraycopy throws, which updateItem logs.
	 */
	public byte[] cutMaskedData(byte[] msgData, byte[] mask) {
		final byte[] maskedData = bitAND(mask, msgData);

		int begin = -1;
		int end = -1;

		for (int i = 0; i < mask.length; i++) {
			if (begin < 0 && mask[i] != 0) {
				begin = i;
			}
			if (mask[i] != 0) {
				end = i;
			}
		}
		final byte[] cutedData = new byte[end - begin + 1];
		System.arraycopy(maskedData, begin, cutedData, 0, cutedData.length);

		return cutedData;
	}

	public ObservableBlackboard getBlackboard() {
		return blackboard;
	}

	/**
	 * @return Returns the canBus.
	 */
	public CANBus getCanBus() {
		return canBus;
	}

	/**
	 * Tries the name as given, then under java.lang, then under the can.format package. So
	 * "Integer" resolves to java.lang.Integer and "ISO15765_2Message" resolves to the format
	 * package. Only the last lookup's ClassNotFoundException escapes.
	 */
	public Class getClass(String clazz) throws ClassNotFoundException {
		try {
			try {
				return Class.forName(clazz);
			} catch (ClassNotFoundException ex) {
				return Class.forName(new StringBuffer().append("java.lang.").append(clazz).toString());
			}
		} catch (ClassNotFoundException ex) {
			return Class.forName(new StringBuffer().append("de.seldelia.infoman.io.can.format.").append(clazz).toString());
		}
	}

	public Object getObject(MessageMapping mapping, CANMessage msg) throws Exception {
		// The whole payload is masked but not cut, so each index still lines up with the mask
		// bytes.
		final byte[] cutedData = bitAND(mapping.getMask(), msg.getData());

		Object value;
		// True when any masked byte is nonzero; the "!" negation from parseMapping applies only to
		// this type here.
		if (mapping.getType() == Boolean.class) {
			value = Boolean.FALSE;
			for (int i = 0; i < cutedData.length; i++) {
				if (cutedData[i] != 0) {
					value = Boolean.TRUE;
					break;
				}
			}
			if (mapping.getNegated()) {
				value = !((Boolean) value).booleanValue();
			}
			return value;

		} else if (mapping.getType() == Integer.class) {
			final byte[] mask = mapping.getMask();
			int Wert = 0;
			int n = 0;
			// Masked bytes whose mask byte is nonzero are packed little-endian, first byte lowest,
			// and bits are not shifted down. Data [34,12] with mask FFFF gives 0x1234, while data
			// AB with mask F0 gives 0xA0 = 160. An int holds four such bytes; Long holds eight.
			for (int i = 0; i < cutedData.length; i++) {
				if (mask[i] == 0) {
					continue;
				}
				Wert = Wert | ((cutedData[i] & 0xFF) << (n * 8));
				n++;
			}
			value = new Integer(Wert);

		} else if (mapping.getType() == Long.class) {
			final byte[] mask = mapping.getMask();
			long Wert = 0;
			int n = 0;
			for (int i = 0; i < cutedData.length; i++) {
				if (mask[i] == 0) {
					continue;
				}
				Wert = Wert | (((long) (cutedData[i] & 0xFF)) << (n * 8));
				n++;
			}
			value = new Long(Wert);

		} else {
			// Any other type needs a public constructor taking byte[], such as String, which
			// receives all masked bytes.
			final Constructor constructor = mapping.getType().getConstructor(new Class[] { cutedData.getClass() });
			value = constructor.newInstance(new Object[] { cutedData });
		}
		return value;
	}

	public void init(Properties configuration) throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("init()");
		}

		// On re-initialisation the old bus is closed and detached before a new one is built, so it
		// stops delivering to this plugin.
		if (canBus != null) {
			canBus.close();
			canBus.removeAllListeners();
		}

		canBus = new CANBus();

		if (configuration.containsKey(DEVICE_KEY)) {
			canBus.setDevice(configuration.getProperty(DEVICE_KEY));
		}
		if (configuration.containsKey(BAUD_KEY)) {
			canBus.setBaud(Integer.parseInt(configuration.getProperty(BAUD_KEY).trim()));
		}
		if (configuration.containsKey(BLOCKING_KEY)) {
			canBus.setBlocking(ConfigParserUtil.parseBoolean(configuration.getProperty(BLOCKING_KEY)));
		}
		if (configuration.containsKey(READ_ENABLED_KEY)) {
			canBus.setReadEnabled(ConfigParserUtil.parseBoolean(configuration.getProperty(READ_ENABLED_KEY)));
		}

		if (configuration.containsKey(SLEEPTIME_KEY)) {
			canBus.setSleeptime(Long.parseLong(configuration.getProperty(SLEEPTIME_KEY).trim()));
		}

		if (configuration.containsKey(TIMEOUT_KEY)) {
			canBus.setContinuousReadTimeout(Long.parseLong(configuration.getProperty(TIMEOUT_KEY).trim()));
		}
		if (configuration.containsKey(READONLY_KEY)) {
			canBus.setReadOnly(ConfigParserUtil.parseBoolean(configuration.getProperty(READONLY_KEY)));
		}
		if (configuration.containsKey(WRITE_SLEEPTIME_KEY)) {
			canBus.setWriteSleeptime(ConfigParserUtil.parseLong(configuration.getProperty(WRITE_SLEEPTIME_KEY)));
		}

		if (configuration.containsKey(CAN_ERROR_ITEM_KEY)) {
			// Unlike the flags below, this keeps its previous value when the key is absent from a
			// later configuration.
			canErrorBlackboardItem = configuration.getProperty(CAN_ERROR_ITEM_KEY);
		}
		errorEntryEvent = configuration.containsKey(CAN_ERROR_EVENT_ENTRY_KEY)
				&& ConfigParserUtil.parseBoolean(configuration.getProperty(CAN_ERROR_EVENT_ENTRY_KEY));
		errorExitEvent = configuration.containsKey(CAN_ERROR_EVENT_EXIT_KEY)
				&& ConfigParserUtil.parseBoolean(configuration.getProperty(CAN_ERROR_EVENT_EXIT_KEY));

		// Filter parse errors propagate and abort init, while initMapping logs and skips a bad
		// entry.
		initFilter(configuration);
		// Cleared before parsing so a repeated init does not append duplicate mappings to the id
		// lists.
		mappings.clear();
		initMapping(configuration);

		// The reinit error handler is registered unless can.error.reinit is explicitly false.
		boolean reinitCANNode = true;
		if (configuration.containsKey(CAN_ERROR_REINIT_KEY)) {
			reinitCANNode = ConfigParserUtil.parseBoolean(configuration.getProperty(CAN_ERROR_REINIT_KEY));
		}

		if (reinitCANNode) {
			final CANBusErrorHandler errorHandler = new CANBusErrorHandler(canBus);

			if (configuration.containsKey(CAN_ERROR_REINIT_DELAY_KEY)) {
				final int delay = ConfigParserUtil.parseInteger(configuration.getProperty(CAN_ERROR_REINIT_DELAY_KEY));
				errorHandler.setInitDelay(delay);
			}

			canBus.addListener(-1L, errorHandler);
		}

		// Listeners are attached before open so no message or error arriving at open is missed.
		canBus.addListener(this);

		canBus.open();
		if (log.isTraceEnabled()) {
			log.trace("init() done");
		}
	}

	/**
	 * Reads hex pairs from the right end, so byte 0 gets the last two digits. "0x1FC" gives
	 * result[0]=0xFC and result[1]=0x01, because Math.max lets an odd leading digit form its own
	 * byte. More than length*2 digits overflow the array, and a null string throws.
	 */
	public byte[] parseBytes(String data, int length) {
		if (data.startsWith(HEX_PREFIX)) {
			data = data.substring(HEX_PREFIX.length());
		}

		final byte[] result = new byte[length];

		final int dataLength = data.length();
		for (int i = 0; i * 2 < dataLength; i++) {
			final String s = data.substring(Math.max(0, dataLength - i * 2 - 2), dataLength - i * 2);
			result[i] = (byte) (Integer.parseInt(s, HEX_RADIX) & 0xFF);
		}

		return result;
	}

	public CANMessageFilter parseFilter(String value) {
		final Properties filter = ConfigParserUtil.parseConfig(value);

		final CANMessageFilter canfilter = new CANMessageFilter();

		if (filter.getProperty(ID) != null) {
			String idStr = filter.getProperty(ID);
			int id;
			// A value such as 0x6E5 is read as hex, giving 1765; otherwise it is read as decimal.
			if (idStr.indexOf(HEX_PREFIX) > -1) {
				idStr = idStr.substring(HEX_PREFIX.length());
				id = Integer.parseInt(idStr, HEX_RADIX);
			} else {
				id = Integer.parseInt(idStr);
			}
			canfilter.setId(id);
		}

		// Each optional key left absent keeps the CANMessageFilter default; byte fields are parsed
		// as 8-byte CAN payloads.
		if (filter.getProperty(INTERVAL) != null) {
			canfilter.setInterval(Long.parseLong(filter.getProperty(INTERVAL).trim()));
		}
		if (filter.getProperty(MASK) != null) {
			canfilter.setMask(parseBytes(filter.getProperty(MASK), DEFAULT_CAN_MESSAGE_LENGTH));
		}
		if (filter.getProperty(DELTA) != null) {
			canfilter.setDelta(parseBytes(filter.getProperty(DELTA), DEFAULT_CAN_MESSAGE_LENGTH));
		}
		if (filter.getProperty(TRIGGER) != null) {
			canfilter.setTrigger(parseBytes(filter.getProperty(TRIGGER), DEFAULT_CAN_MESSAGE_LENGTH));
		}
		if (filter.getProperty(TRIGGER_TYPE) != null) {
			canfilter.setTriggerType(Integer.parseInt(filter.getProperty(TRIGGER_TYPE).trim()));
		}

		return canfilter;
	}

	public MessageMapping parseMapping(String value) throws Exception {
		final Properties mapping = ConfigParserUtil.parseConfig(value);
		final MessageMapping msgmapping = new MessageMapping();

		if (mapping.getProperty(ID) != null) {
			String idStr = mapping.getProperty(ID);
			int id;
			if (idStr.indexOf(HEX_PREFIX) > -1) {
				idStr = idStr.substring(HEX_PREFIX.length());
				id = Integer.parseInt(idStr, HEX_RADIX);
			} else {
				id = Integer.parseInt(idStr);
			}
			msgmapping.setId(id);
		}

		// item is required; a leading "!" marks the mapping negated and is stripped from the
		// stored name.
		final String item = mapping.getProperty(ITEM);
		if (item.startsWith("!")) {
			msgmapping.setNegated(true);
			msgmapping.setItem(item.substring(1));
		} else {
			msgmapping.setItem(item);
		}

		// mask is also required, since parseBytes fails on a missing value.
		msgmapping.setMask(parseBytes(mapping.getProperty(MASK), DEFAULT_CAN_MESSAGE_LENGTH));

		// format takes precedence over type. The class needs a no-arg constructor and must
		// implement BlackboardFormatter, and the text in parentheses is passed through setParam.
		if (mapping.getProperty(FORMAT) != null) {
			final String formatStr = mapping.getProperty(FORMAT);
			final String param = extractParam(formatStr);
			final String clazzName = getClassNameWithoutParam(formatStr);
			final Class clazz = getClass(clazzName);
			msgmapping.setFormat((BlackboardFormatter) clazz.newInstance());
			if (param != null) {
				msgmapping.getFormat().setParam(param);
			}
		} else {
			msgmapping.setType(getClass(mapping.getProperty(TYPE)));
		}

		return msgmapping;
	}

	/**
	 * @param blackboard The blackboard to set.
	 */
	public void setBlackboard(ObservableBlackboard blackboard) {
		this.blackboard = blackboard;
	}

	/**
	 * @param eventQueue The eventQueue to set.
	 */
	public void setEventQueue(EventQueue eventQueue) {
		this.eventQueue = eventQueue;
	}

	public void updateItem(MessageMapping mapping, CANMessage msg) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("updateItem() mapping: ").append(mapping).append(" msg: ").append(msg)
					.toString());
		}

		// Guards against a mapping reaching a message with another id; the message is skipped with
		// a warning.
		if (mapping.getId() != msg.getId()) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuffer().append("updateItem() wrong mapping for this CANMessage mapping: ")
						.append(mapping).append(" msg: ").append(msg).toString());
			}

			return;
		}

		try {
			Object value;
			if (mapping.getFormat() == null) {
				value = getObject(mapping, msg);
			} else {
				final byte[] cutedMaskedData = cutMaskedData(msg.getData(), mapping.getMask());
				value = mapping.getFormat().formatBlackboardValue(cutedMaskedData);

				// Formatter results honour "!" only when they are Boolean.
				if (value instanceof Boolean && mapping.getNegated()) {
					value = !((Boolean) value).booleanValue();
				}
			}

			final Object oldItem = blackboard.get(mapping.getItem());

			// Unchanged values are not rewritten, which spares blackboard observers; Double and
			// Float are always written.
			if (oldItem == null || !value.equals(oldItem) || value instanceof Double || value instanceof Float) {
				blackboard.put(mapping.getItem(), value);
			}
		} catch (Throwable ex) {
			log.error("updateItem() runs during build blackboard value into", ex);
		}
	}

	protected void initFilter(final Properties configuration) {
		final String[] filterList = ConfigParserUtil.getStringArray(configuration, FILTER_CONFIG_PREFIX);

		for (int i = 0; i < filterList.length; i++) {
			final CANMessageFilter filter = parseFilter(filterList[i]);
			if (log.isTraceEnabled()) {
				log.debug(new StringBuffer().append("filter parsed: ").append(filter).toString());
			}

			canBus.addFilter(filter);
		}
	}

	protected void initMapping(final Properties configuration) {
		final String[] mappingList = ConfigParserUtil.getStringArray(configuration, MAPPING_CONFIG_PREFIX);

		for (int i = 0; i < mappingList.length; i++) {
			try {
				final MessageMapping mapping = parseMapping(mappingList[i]);
				if (log.isTraceEnabled()) {
					log.debug(new StringBuffer().append("mapping parsed: ").append(mapping).toString());
				}

				final Object mapKey = new Integer(mapping.getId());
				List mappingsOfId;
				// Mappings sharing an id are collected into one list in configuration order.
				if (mappings.containsKey(mapKey)) {
					mappingsOfId = (List) mappings.get(mapKey);
				} else {
					mappingsOfId = new ArrayList();
					mappings.put(mapKey, mappingsOfId);
				}

				mappingsOfId.add(mapping);
			} catch (Throwable t) {
				log.error(new StringBuffer().append("runs during parse mapping into a problem '")
						.append(MAPPING_CONFIG_PREFIX).append(i).append("=").append(mappingList[i]).append("'")
						.toString(), t);
			}
		}
	}

	/**
	 * Takes everything between the first "(" and the final character, which is expected to be ")".
	 * "ISO15765_2Message(a,b)" yields "a,b", and a name without "(" yields null.
	 */
	protected String extractParam(String format) {
		String param = null;
		final int begin = format.indexOf("(");
		if (begin >= 0) {
			param = format.substring(begin + 1, format.length() - 1);
		}
		return param;
	}

	/**
	 * Companion of extractParam; the same input yields "ISO15765_2Message".
	 */
	protected String getClassNameWithoutParam(String format) {
		String returnValue = format;
		final int begin = format.indexOf("(");
		if (begin >= 0) {
			returnValue = format.substring(0, begin);
		}
		return returnValue;
	}
}
