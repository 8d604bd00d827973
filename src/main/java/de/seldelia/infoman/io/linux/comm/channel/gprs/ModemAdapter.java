/*
 * Drives a modem through chat templates sent via a ModemChatAdapter and turns the replies into map
 * entries. Template paths are picked per model id, and a path from the configuration properties is
 * used when the model-specific template is absent. Replies are read from the response's err text
 * and parsed with ChatUtil. SIM data is added to the caller's map, while operation settings come
 * back in a new map.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.util.MapUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** An adapter for different linux aix modules.
 */
public class ModemAdapter {
	/**
	 * At class init the cache field below is still null, so loadClass runs here and stores the
	 * class before the logger is created.
	 */
	private static final Log log = LogFactory.getLog(ModemAdapter.modemAdapterClass == null ? (ModemAdapter.modemAdapterClass = loadClass("de.seldelia.infoman.io.linux.comm.channel.gprs.ModemAdapter")) : ModemAdapter.modemAdapterClass);

	final ModemChatAdapter modemChatAdapter;
	final Properties configuration;
	/**
	 * e.g AIXM2
	 */
	final String modelId;
	/**
	 * create adapted adapter
	 * @param modemChatAdapter mandatory
	 * @param modelId e.g. AXIM1, AXIM2
	 * @param configuration
	 */
	public ModemAdapter(ModemChatAdapter modemChatAdapter, String modelId, Properties configuration) {
		// A null modelId is tolerated and only logged, but the chat adapter and configuration are
		// required.
		if (modemChatAdapter == null || configuration ==null ) {
			throw new IllegalArgumentException("modemChatAdapter or configuration cannot be null");
		}
		this.modemChatAdapter = modemChatAdapter;
		this.configuration = configuration;
		this.modelId = modelId;

		if (modelId == null) {
			log.warn("modelId is null");
		}
	}

	/**adds SIM card informations to the modemInfos.
	 *@param modemPortName e.g /dev/ttyMUX1
	 *@param modemInfos a map, where the informations are added (augmented)
	 *@throws java.io.IOException on exec problems
	 */
	public void addSIMcardInfo(String modemPortName, Map modemInfos) throws IOException {
		// If present, the value must be an Integer, or the cast throws ClassCastException. If
		// absent, the generic IMSI template is used and no CCID is looked up.
		Integer selint = (Integer)modemInfos.get("gsm.SELINT");
		
		String tmpl ="/chat/getIMSI.chat";
		String ccidCmd = null;
		if (selint == null) {
			log.trace("no selint found");
		}
		else {
			// Any value other than 1 selects the SELINT2 template and the AT#CCID command.
			if (selint.intValue() == 1) {
				log.trace("selint 1");
				tmpl = "/chat/getIMSI.SELINT1.chat";				
				ccidCmd = "AT+CCID";
			}
			else {
				log.trace("selint 2");
				tmpl = "/chat/getIMSI.SELINT2.chat";
				ccidCmd = "AT#CCID";
			}
		}
		ChatResponse response = modemChatAdapter.chat(modemPortName, tmpl, "SIMcardInfo.chat", null);
		// Results are keyed by the AT command that produced them, so the command strings double as
		// lookup keys.
		Map results = ChatUtil.parseResults(response.err);
		modemInfos.put("gsm.IMSI", results.get("AT+CIMI"));
		if (ccidCmd != null) {
			modemInfos.put("gsm.CCID", results.get(ccidCmd));
		}
	}
	
	/**
		@param modemPortName
		@param options */
	public Map configModuleForOperation(String modemPortName, Map options)  throws IOException {
		// For example, modelId AIXM2 gives /chat/config.operation.AIXM2.chat, and a null id gives
		// /chat/config.operation.chat.
		String templatePath = "/chat/config.operation"
				+ (modelId != null ? "."+modelId : "")
				+ ".chat";
		// Returned as the shared immutable empty map when neither template exists.
		Map configInfos = Collections.EMPTY_MAP;
		if (!TemplateUtil.isTemplateExist(templatePath)) {
			templatePath = configuration.getProperty("linuxIO.gsm.configOperation");
		}
		if (TemplateUtil.isTemplateExist(templatePath)) {
			ChatResponse response = modemChatAdapter.chat(modemPortName, templatePath, "config.operation.chat", null);
			configInfos = new HashMap();
			// Each GPS value is taken from its command's reply and stripped of its prefix; values
			// not found are skipped by putIfNotNull.
			putIfNotNull(configInfos,"gps.antenna.voltage", ChatUtil.trim("$GPSAV:", ChatUtil.parseChatResult("AT$GPSAV", response.err)));
			putIfNotNull(configInfos,"gps.antenna.current", ChatUtil.trim("$GPSAI:", ChatUtil.parseChatResult("AT$GPSAI", response.err)));
			putIfNotNull(configInfos,"gps.softwareVersion", ChatUtil.trim("$GPSSW:", ChatUtil.parseChatResult("AT$GPSSW", response.err)));
			putIfNotNull(configInfos,"gps.antenna.type", ChatUtil.trim("$GPSAT:", ChatUtil.parseChatResult("AT$GPSAT?", response.err)));
		}
		return configInfos;
	}

	/**
		*@param modemPortName
		*@param options (powerSaving - Boolean)*/
	public void configModuleForSleep(String modemPortName, Map options) throws IOException {
		// Sends nothing unless powerSaving maps to Boolean.TRUE.
		if (MapUtil.isValueSet(options, "powerSaving", Boolean.TRUE)) {
			String templatePath = "/chat/config.powerSaving.BeforeSleep"
				+ (modelId != null ? "."+modelId : "")
				+ ".chat";

			if (!TemplateUtil.isTemplateExist(templatePath)) {
				templatePath = configuration.getProperty("linuxIO.gsm.configPowerSavingBeforeSleep");
			}

			// The fallback path from the configuration is passed on without an existence check.
			modemChatAdapter.chat(modemPortName, templatePath, "config.powerSaving.BeforeSleep.chat", null);
		}
	}

	/**put if non-null
		@param map Map to work on
		@param propKey
		@param val value not <code>null</code>
		*/
	protected void putIfNotNull(Map map, String propKey, Object val) {
		if (val != null) {
			map.put(propKey, val);
		}
	}


	/**
	 * Filled on first use by the logger initializer.
	 */
	static Class modemAdapterClass;

  /**
   * Rethrows ClassNotFoundException as NoClassDefFoundError, keeping only its message.
   */
  static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}


}
// class ModemAdapter
