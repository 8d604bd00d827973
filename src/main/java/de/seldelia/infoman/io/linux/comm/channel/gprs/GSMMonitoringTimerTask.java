package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.blackboard.impl.BlackboardUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** implements monitoring for gprs/gsm link.
 *
 */
public class GSMMonitoringTimerTask extends TimerTask {
	private static final Log log = LogFactory.getLog(GSMMonitoringTimerTask.monitoringTaskClass == null ? (GSMMonitoringTimerTask.monitoringTaskClass = loadClass("de.seldelia.infoman.io.linux.comm.channel.gprs.GSMMonitoringTimerTask")) : GSMMonitoringTimerTask.monitoringTaskClass);
	private static final Timer timer = new Timer();
	private static volatile GSMMonitoringTimerTask task = null;
	private final static String MODEM_PORT = "/dev/ttyMUX1";

	/** chat functionality for linux io
	 */
	private ChatUtil chatUtil;
	private File chatTemplate;
	private File initChatTemplate;
	private final Properties configuration;
	/**
	 * has monitoring for this modem already set up ?
	 */
	private boolean monitoringInitialized;

	/**
	 * c'tor
	 */
	public GSMMonitoringTimerTask(Properties configuration) {
		this.configuration = configuration;
	}

	/** initializes network monitoring (CREG and CSQ ) based on configuration
	 * @param configuration
	 * @throws java.lang.Exception
	 */
	public void init(Properties configuration) throws Exception {
		ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
			  "infoman.service.exec");
		this.chatUtil = new ChatUtil(execService, configuration);

		initChatTemplate = createChatFile(configuration,
			  "network.gsm.monitoring.chat.init",
			  "monitoring.init.chat"
			  );
	}

	public void run() {
		try {
			if (!monitoringInitialized) {
				initializeModemForMonitoring();
				monitoringInitialized = true;
			}
			ChatResponse response = chatUtil.chat(MODEM_PORT, chatTemplate);
			updateCellInformation(response.err);
		} catch (Throwable ex) {
			log.error("runs into", ex);
		}
	}

	/** starts GSM Monitoring from the configuration
	 * @param configuration - \c Properties
	 */
	public static void startGSMMonitoring(Properties configuration) {
		boolean isConfigured = ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.monitoring"));
		if (isConfigured) {
			stopGSMMonitoring(configuration);
			task = new GSMMonitoringTimerTask(configuration);
			try {
				task.init(configuration);
				timer.scheduleAtFixedRate(task, 0, 10*1000);
			} catch (Exception ex) {
				log.error("runs during init into", ex);
			}
		}
	}

	/** stops GSM Monitoring
	 * @param configuration - \c Properties
	 */
	public static void stopGSMMonitoring(Properties configuration) {
		boolean isConfigured = ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.monitoring"));
		if (isConfigured) {
			if (task != null) {
				task.cancel();
			}
		}
	}

	/** copies template to temp file
	 * @param configuration contains property key pointing to template
	 * @param propertyKey key
	 * @param filename name of temp file
	 * @return File the temp file
	 * @throws java.io.IOException
	 */
	protected File createChatFile(Properties configuration, String propertyKey, String filename) throws IOException {
		String templateName = configuration.getProperty(propertyKey);
		return createChatFile(templateName, filename);
	}

	/** copies template to temp file
	 * @param templateName name of template resource
	 * @param filename name of temp file
	 * @return File the temp file
	 * @throws java.io.IOException
	 */
	protected File createChatFile(String templateName, String filename) throws IOException {
		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, filename);
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, templateName, null);
		out.flush();
		out.close();
		return file;
	}

	/** initializes the modem for monitoring mode. It is more
	 reliable to init the monitoring from chat. This also allows
	 model specific configuration
	 */
	protected void initializeModemForMonitoring() throws IOException {
		ChatResponse response = this.chatUtil.chat(MODEM_PORT, initChatTemplate);
		if (response.exitCode != 0) {
			throw new IOException("monitoring init returned:" + response.exitCode + "\n" + response.err);
		}
		Map results = ChatUtil.parseResults(response.err);
		String modelId = (String) results.get("AT+CGMM");
		String templatePath =
			  "/chat/moni/moni"
			  + ((modelId != null) ? "." + modelId : "")
			  + ".chat";
		if (!TemplateUtil.isTemplateExist(templatePath)) {
			templatePath = configuration.getProperty("network.gsm.monitoring.chat");
		}
		chatTemplate = createChatFile(templatePath, "monitoring.chat");
	}

	protected void put(Map info, String[] params) {
		for (int i = params.length-1; i>=0; i--) {
			String[] elements = StringUtils.split(params[i], ':');
			String key = elements[0];
			String value = elements[1];
			info.put("gsm." + key, value);
		}
	}

	/** updates cell specific parameters
	 @param response chat response [+CREG: qq, xx, yy..] and [+CSQ:SS,BB]
	 
	 */
	protected void updateCellInformation(String response) {
		if (log.isTraceEnabled()) {
			log.trace("updateCellInformation()" + response);
		}

		Map results = ChatUtil.parseResults(response);
		Map info = new HashMap();

		Object cregResponse = results.get("AT+CREG?");
		if (cregResponse == null) {
			log.warn("updateCellInformation() no AT+CREG response detected");
			return;
		}
		String[] fields = StringUtils.split((String) cregResponse, ',');
		if (fields.length > 1) {
			info.put("gsm.creg", fields[1]);
		}
		// look (zero based) if there is a positive network registration
		if (fields.length>3) {
			// [ '0', 'qq', <"lac">, <"cellid"> ]
			info.put("gsm.LAC", StringUtils.replace(fields[2], "\"", ""));
			info.put("gsm.CellId", StringUtils.replace(fields[3], "\"", ""));
		}
		// [ '+CSQ:ss', '\r\n\b']
		Object csqResponse = results.get("AT+CSQ");
		if (csqResponse == null) {
			// we reached also here on error cases (no network found)
			BlackboardUtil.getBlackboard().putAll(info);
			log.warn("updateCellInformation() no AT+CSQ response detected");
			return;
		}
		String[] csq = StringUtils.split((String) csqResponse, ",");
		if (csq.length > 0) {
			info.put("gsm.CSQ", new Integer(csq[0]));
		}
		
		Object gpsAntennaVoltage = results.get("AT$GPSAV?");
		Object gpsAntennaCurrent = results.get("AT$GPSAI?");
		if (gpsAntennaVoltage != null) {
			info.put("gps.antenna.voltage", (String) gpsAntennaVoltage);
		}
		if (gpsAntennaCurrent != null) {
			info.put("gps.antenna.current", (String) gpsAntennaCurrent);
		}

		BlackboardUtil.getBlackboard().putAll(info);
	}

	static Class monitoringTaskClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
// class GSMMonitoringTimerTask
