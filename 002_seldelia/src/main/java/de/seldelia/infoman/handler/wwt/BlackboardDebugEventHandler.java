/*
 * Forwards blackboard item changes to the WWT event queue as free-text message events. `init`
 * reads the `blackboard.debug.event` entries. Each entry is parsed into a HandlerConfiguration,
 * stored in `handlers` under its item key, and registered as a blackboard observer. Each
 * registration sends the item's current value at once. On later changes, `blackboardItemChanged`
 * looks up the configuration, filters Boolean values by edge, and `sendEvent` queues a message
 * whose parameters are the key, the value and the optional text.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Send an SCANMAN Free text fire forget event to the WWT if a
 * blackboard item is changed.
 */
public class BlackboardDebugEventHandler implements BlackboardItemObserver{
	
	private static final Log log = LogFactory.getLog(BlackboardDebugEventHandler.class);
	
	/**
	 * Formats Double and Float values with at least one integer digit and two decimals, so 3.14159
	 * becomes "3.14". No locale is given, so the decimal separator follows the default locale.
	 */
	private static final MessageFormat floatDigitFormat = new MessageFormat("{0,number,#0.00}");
	
	/**
	 * log event on each update
	 */
	public static final int EDGE_BOTH = 1;
	/**
	 * log event only falls to "false"
	 */
	public static final int EDGE_FALL = 2;
	/**
	 * log event only raises to "true"
	 */
	public static final int EDGE_RAISE = 3;
	/**
	 * don't log an event.
	 */
	public static final int EDGE_NONE = 0;
	/**
	 * Maps each blackboard item key to its HandlerConfiguration. A second entry for the same key
	 * replaces the first.
	 */
	private final Map handlers = new HashMap();
	
	@Override
	public void blackboardItemChanged(String key, Object item) {
		// A change for a key with no configuration only logs a warning.
		HandlerConfiguration config = (HandlerConfiguration) handlers.get(key);
		if(config != null){
			// Edge filtering applies to Booleans only. Any other value, including null, is always
			// sent, even with EDGE_NONE.
			if(item instanceof Boolean){
				boolean value = ((Boolean)item).booleanValue();
				// With EDGE_RAISE, true is sent and false is dropped. EDGE_NONE matches neither
				// branch, so both are dropped.
				if(value && (config.edge == EDGE_BOTH || config.edge == EDGE_RAISE)){
					sendEvent(config, item);
				}else if(!value && (config.edge == EDGE_BOTH || config.edge == EDGE_FALL)){
					sendEvent(config, item);
				}
			}else{
				sendEvent(config,item);
			}
		}else if(log.isWarnEnabled()){
			log.warn(new StringBuffer().append("no handler registerd for key: ").append(key).toString());
		}
		
	}

	public void init(Properties properties) {
		// Observers from a previous init are removed first, so keys that are no longer configured
		// stop producing events.
		deregisterOldHandlers();
		String[] values = ConfigParserUtil.getStringArray(properties,"blackboard.debug.event");
		for( int index = 0; index < values.length; index++){
			if(values[index] == null)
				continue;
			// Null and blank entries are skipped.
			values[index] = values[index].trim();
			if(values[index].equals("")){
				continue;
			}
			// A malformed entry, such as one with fewer than two tokens or an alias without a
			// numeric property, is logged and skipped. The remaining entries are still set up.
			try{
				setupHandler(properties, values[index]);
			}catch(Exception ex){
				log.error("runs during setup handler into", ex);
			}
		}
	}
	
	protected void deregisterOldHandlers() {
		Iterator it = handlers.keySet().iterator();
		while(it.hasNext()){
			String itemKey = (String) it.next();
			Main.blackboard.removeObserver(this, itemKey);
		}
		// The map is cleared only after every key has been deregistered, because the loop reads
		// its keys.
		handlers.clear();
	}

	protected void sendEvent(HandlerConfiguration config, Object value){
		Collection params = new ArrayList();
		params.add(config.itemKey);
		// A Double value such as 2.0 is sent as "2.00". Other types use toString.
		if(value != null && (value instanceof Double || value instanceof Float)){
			value = floatDigitFormat.format(new Object[]{value});
		}
		if(value != null){
			params.add(value.toString());
		}else{
			params.add("[null]");
		}
		
		if(config.text != null){
			params.add(config.text);
		}
		// Every element is a String, so the copy into a String[] succeeds. The resulting array
		// holds two entries, or three when text is set.
		Object[] arr = params.toArray();
		String[] paramsArr = new String[arr.length];
		System.arraycopy(arr, 0, paramsArr, 0, arr.length);
			
		Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(new long[]{config.unitId}, 5, paramsArr);
		Main.eventQueue.add(event);
	}
	
	
	protected void setupHandler(Properties properties, String value) {
		// The entry format is "unitIdAlias itemKey [edge [text]]", split on whitespace. The unit
		// id is read from the property named by the alias. The text is a single token, so only its
		// first word is kept.
		StringTokenizer tokenizer = new StringTokenizer(value);
		
		String unitIdAlias = tokenizer.nextToken();
		long unitId = Long.parseLong(properties.getProperty(unitIdAlias));
		String blackboardItem = tokenizer.nextToken();
		int edge;
		String text = null;
		
		if(tokenizer.hasMoreTokens()){
			String edgeStr = tokenizer.nextToken();
			if(edgeStr.equalsIgnoreCase("none")){
				edge = EDGE_NONE;
			}else if(edgeStr.equalsIgnoreCase("both")){
				edge = EDGE_BOTH;
			}else if(edgeStr.equalsIgnoreCase("fall")){
				edge = EDGE_FALL;
			}else if(edgeStr.equalsIgnoreCase("raise")){
				edge = EDGE_RAISE;
			}else{
				if(log.isWarnEnabled()){
					log.warn(new StringBuffer().append("unkown edge ").append(edgeStr).toString());
				}
				// An unknown edge word falls back to EDGE_BOTH, as does a missing one.
				edge = EDGE_BOTH;
			}
		
			if(tokenizer.hasMoreTokens()){
				text = tokenizer.nextToken();				
			}
		}else{
			edge = EDGE_BOTH;
		}
		setupHandler(unitId, blackboardItem,edge, text);
	}

	/**
	 * One configuration per observed item, filled by setupHandler and read by
	 * blackboardItemChanged and sendEvent.
	 */
	protected class HandlerConfiguration{
		/**
		 * edge configuration
		 */
		int edge;
		/**
		 * Text to add
		 */
		String text; 
		/**
		 * id of device
		 */
		long unitId;
		/**
		 * blackboard item key
		 */
		String itemKey;
	}

	
	/**
	 * @param unitId
	 * @param blackboardItem
	 */
	protected void setupHandler(long unitId, String blackboardItem, int edge, String text) {
		HandlerConfiguration config = new HandlerConfiguration();
		config.unitId = unitId;
		config.edge = edge;
		config.text = text;
		config.itemKey = blackboardItem;
		
		handlers.put(blackboardItem, config);
		Main.blackboard.addObserver(this, blackboardItem);
		
		// initialize the event
		Object value = Main.blackboard.get(blackboardItem);
		sendEvent(config,value);
	}
	
}
