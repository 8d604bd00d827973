/*
 * Brings a GSM/GPRS modem and pppd up and down on Linux, and starts or stops an IPsec VPN whose
 * daemon is pluto through a configured script. connectGPRS runs the main sequence: power the
 * module through PowerManagement, unlock the SIM, set the band, check the signal, read the modem
 * identifiers, write the pppd peer files, then start pppd and poll until its pid file names a live
 * pppd and ppp0 exists. Every modem exchange goes through ChatUtil, either as a template rendered
 * into a temp file or as an inline expect/send string. Where the answer matters, parseChatResult
 * picks it out of the chat log. All configuration comes from the Properties given to the
 * constructor, which also derives the band setting that switchGSMBand reads later.
 */
package de.seldelia.infoman.io.linux.comm.gprs;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.comm.DNSResolverUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.StreamReaderRunnable;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.LazyIOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkUtil {

	private final static Log log = LogFactory.getLog(NetworkUtil.class);


	protected static final String PPPD = "pppd";
	protected static final String IF_CONFIG_CMD = "ifconfig";
	/**
	 * Property keys whose values override the default pid file paths; both files are read as plain
	 * decimal PIDs.
	 */
	protected static final String PPPD_PID_FILE_KEY = "pppd.pid.file";
	protected static final String DEFAULT_PPPD_PID_FILE = "/var/run/ppp0.pid";
	protected static final String PLUTO_PID_FILE_KEY = "pluto.pid.file";
	protected static final String DEFAULT_PLUTO_PID_FILE = "/var/run/pluto/pluto.pid";
	/**
	 * AT command texts that parseChatResult searches for in the chat log; if the log does not
	 * contain the exact text, the matching value comes back null.
	 */
	protected static final String IMSI_CMD = "AT+CIMI";
	protected static final String IMEI_CMD = "ATD*#06#";
	
	
	/**
	 * Prefix of the signal quality answer; parseCSQResponse reads the number right after it.
	 */
	private static final String CSQ_START_PATTERN = "+CSQ: ";
	protected static final String CSQ_CMD = "AT+CSQ";
	private static final int CSQ_START_PATTERN_LENGTH = CSQ_START_PATTERN.length();
	/**
	 * Together with CSQ_NO_NETWORK this defines isCSQsufficient: a reading counts only if it is at
	 * least 8 and not 99.
	 */
	private static final int MIN_CSQ = 8;
	
	/**
	 * checkFieldItensity sleeps 500 ms after each insufficient reading and stops after 10
	 * readings, so a weak signal costs about 5 s of sleeping plus chat run time before it fails.
	 */
	private static final long CSQ_RETRY_TIMEOUT = 500;

	private static final int CSQ_MAX_TRY_COUNTER = 10;

	private static final int CSQ_NO_NETWORK = 99;
	
	/**
	 * ifconfig marker before each address; parseIfconfigOutput takes the text from just after it
	 * up to the next space.
	 */
	private static final String IFCONFIG_ADDRESS_MARKER = "inet addr:";
	private static final int IFCONFIG_ADDRESS_MARKER_LENGTH = IFCONFIG_ADDRESS_MARKER.length();



	


	/**
	 * Markers in chat's log used by parseChatResult: the answer ends at the end pattern, carriage
	 * returns appear as the two-character text '^M' rather than a control character, and lines
	 * starting with the timeout or expect texts are skipped as chat's own output.
	 */
	protected static final String CHAT_CONVERSATION_END_PATTERN = "-- got it";
	protected static final String LINE_BRAKE_PATTERN = "^M";
	protected static final String SET_TIMEOUT_PATTERN = "timeout set to";
	protected static final String EXPECT_PATTERN = "expect (";
	




	/**
	 * Further AT queries whose answers getSNs extracts from the same chat log.
	 */
	private static final String SW_VERSION_CMD = "AT+CGMR";
	private static final String MODE_IDENTIFICATION_CMD = "AT+CGMM";
	private static final String MANUFACTOR_CMD = "AT+GMI";

	/**
	 * <code>-1</code> is used for automatch: use the value -1 because in this case
	 * we can compare the gsm band value 
	 */
	protected static final int GSM_BAND_AUTO = -1;
	


	/**
	 * These three references are set only on the target platform by the constructor; elsewhere
	 * they stay null.
	 */
	protected ChatUtil chatUtil;

	protected ExecService execService;

	protected PowerManagement powerManagement;

	protected Properties properties;

	/**
	 * Resolves GPRS settings from the IMSI when no APN is configured in the properties.
	 */
	private final GPRSSettingsFactory gprsSettingsFactory;

	/**
	 * Set by configureBand; switchGSMBand acts only when this is true.
	 */
	private boolean bandConfigurationSet;

	private int configuredBand;

	private int connectTryCounter;





	/**
	 * Looks up the exec and power services only when PlatformUtil reports the target platform; the
	 * settings factory, properties and band configuration are set either way.
	 */
	public NetworkUtil(Properties properties) throws Exception{
		if(PlatformUtil.isTargetPlatform()){
			this.execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
			this.chatUtil = new ChatUtil(execService, properties);
			this.powerManagement = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
		}
		this.gprsSettingsFactory = new GPRSSettingsFactory(properties);
		this.properties = properties;
		// Must follow the properties assignment because configureBand reads this.properties.
		configureBand();
	}



	/**
	 * try to connect to an internet provider and return some key values for
	 * this provider 
	 */
	public Map connectGPRS() throws IOException{
		log.trace("try to connect to GPRS");
		// Serial device used by every chat call; a missing value fails before the modem is
		// touched.
		final String device = this.properties.getProperty("network.gsm.portName");
		if(device == null){
			throw new IllegalStateException("config parameter cannot be null: 'network.gsm.portName'");
		}

		// Power the module first; if switching it on does not take effect, an IOException ends the
		// attempt.
		if (this.powerManagement.isModuleState("GSM")) { 
			log.trace("connectGPRS() modem already enabled");
		} else {
			log.trace("connectGPRS() modem is off, enable it");
			this.powerManagement.setModuleState("GSM", true);
			if (this.powerManagement.isModuleState("GSM")) { 
				log.trace("connectGPRS() modem succesful enabled");
			} else {
				throw new IOException("cannot enabled modem");
			}
		}

		// Up to 5 PIN attempts, with recovery that grows stronger after each
		// ModemNotFoundException from setSimPin. Attempt 1 powers the module on or, if it is
		// already on, tries to leave data mode. Attempt 2 calls resetModem. Attempt 3 tries a
		// software shutdown and falls back to cutting power; attempts 4 and 5 cut power directly.
		// From attempt 3 on the module is off for 2 s and then on again, and from attempt 2 on a 5
		// s pause follows. Other IOExceptions from setSimPin, such as a PUK request, leave the
		// method at once.
		int setPinTryCounter = 0;
		boolean successful = false;
		//try to set sim pin and switch on gsm modem		
		do {
			setPinTryCounter++;
			if (log.isTraceEnabled()) {
				log.trace("try to set SIM PIN tryCounter: " + setPinTryCounter);
			}
			try {
				setSimPin(device, this.properties.getProperty("network.gsm.pin"));
				successful = true;
			} catch (ModemNotFoundException ex) {
				log.error("runs into", ex);
				//******* the modem may be without energy! SWITCH ON
				if (setPinTryCounter == 1) { 
					if (this.powerManagement.isModuleState("GSM")) { 					
						log.trace("connectGPRS() modem is already enabled. Datamode?");
						// The module reports power but did not answer, so an earlier PPP session
						// may have left it in data mode.
						modemSwitchToCommandMode();
					} else {
						log.trace("connectGPRS() modem is off, enable it");
						this.powerManagement.setModuleState("GSM", true);
						if (this.powerManagement.isModuleState("GSM")){ 
							log.trace("connectGPRS() modem succesful enabled");
						} else {
							throw new IOException("cannot enabled modem");
						}
					}
				} else if (setPinTryCounter == 2) {
					//Try a little bit hard: reset modem
					log.trace("reset modem and wait a few seconds");
					resetModem();
				} else if (setPinTryCounter >= 3) {
					//reset was not successful. Did we have a really bad problem?
					//try to set the power off.
					//if this also fails we should maybe wait some seconds and try to 
					//enable the modem in the next trys
					if (setPinTryCounter == 3) { 
						//first try a software shutdown; if it fails (e.g. runs
						//into a timeout), switch the power off
						try {
							softwareModemShutdown();
						} catch (Exception shutdownEx) {
							log.error("runs during Software Shutdown into", shutdownEx);
							this.powerManagement.setModuleState("GSM", false);
						}
					} else {
						this.powerManagement.setModuleState("GSM", false);
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException iex) {
						log.error("runs into", iex);
					}
					this.powerManagement.setModuleState("GSM", true);
				}
				// a little sleep
				if (setPinTryCounter >= 2) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException iex) {
						log.error("runs into", iex);
					}
				}
			}
		} while(!successful && setPinTryCounter < 5);

		if (!successful) {
			log.error("no contact to modem after 5 tries");
			throw new ModemNotFoundException("no connect to modem");
		}
		
		// set to the configured band, if one is configured
		this.switchGSMBand();
		
		//check if we have enough field itensity. exception if not
		int[] csq = checkFieldItensity(device);
		//field itensity is ok. get a few infos from the GPRS device

		final Map infos = new HashMap();
		// Combines the signal values, already checked as sufficient by checkFieldItensity, with
		// the identifiers from getSNs. When no APN is configured, the IMSI entry selects the GPRS
		// settings.
		infos.put("CSQ", new Integer(csq[0]));
		infos.put("BitErr", new Integer(csq[1]));
		infos.putAll(getSNs(device));
		GPRSSettings gprsSettings;
		try {
			gprsSettings = getGPRSSettings((String)infos.get("IMSI"));
		} catch (NoGPRSSettingsFoundException ex) {
			log.error("No GPRS configuration found", ex);
			// A missing configuration reaches callers as an IOException that wraps the cause.
			throw new IOException(ex);
		}
		// Writes the peer options, chat script and secrets that 'pppd call' reads below, so it has
		// to run before pppd starts.
		configurePPP(gprsSettings);
		

		// pppd reads the peer file /etc/ppp/peers/<peer>. This default matches the default output
		// path of configurePPP, so network.gsm.gprs.peer and network.gsm.gprs.options have to
		// change together.
		String peer = this.properties.getProperty("network.gsm.gprs.peer", "seldelia.gprs");
		int tryCounter;
		boolean isPPPconnected;
		boolean isPPPDrunning;

		try {
			log.trace("try to start PPP...");
			this.execService.executeBlocking(new String[]{PPPD, "call", peer});
			log.trace("done");
			tryCounter = 0;
			isPPPconnected = false;
			isPPPDrunning = false;
		} catch (Exception ex) {
			log.error("connectGPRS() runs during start pppd into", ex);
			throw new IOException("cannot setup GPRS connection " + ex.getMessage());
		}
		//****** give ppp some time. This is better than loop in the first
		//****** few cycles while is is useless
		try {
			// Fixed 2.7 s head start before polling begins.
			Thread.sleep(2700);
		} catch (InterruptedException ex) {
			log.error("connectGPRS() runs during wait for pppd into", ex);
			// continue
		}
		
		// Up to 5 checks, 500 ms apart, that the pid file names a live pppd; with the head start,
		// roughly 5.2 s of sleeping pass before 'pppd timeout'.
		do {
			isPPPDrunning = isPPPDrunning();
			if(!isPPPDrunning){
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					log.error("connectGPRS() runs during wait (2) for pppd into", ex);
					// continue
				}		
				tryCounter++;
			}
		} while(!isPPPDrunning && tryCounter < 5);
		if(!isPPPDrunning){
			throw new IOException("pppd timeout");
		}
		
		tryCounter = 0;
		// Then up to 5 checks, 300 ms apart, that ifconfig sees ppp0, which adds about 1.5 s more
		// of sleeping before 'ppp device timeout'.
		do {
			isPPPconnected = isPPPconnected();
			if(!isPPPconnected){
				try {
					Thread.sleep(300);
				} catch (InterruptedException ex) {
					log.error("connectGPRS() runs during wait (3) for pppd into", ex);
					// continue
				}		
				tryCounter++;
			}
		} while(!isPPPconnected && tryCounter < 5);
		if(!isPPPconnected){
			throw new IOException("ppp device timeout");
		}
		this.connectTryCounter = 0;
		// Keys are CSQ, BitErr, IMEI, IMSI, SWVersion, ModelID and Manufactor; the identifier
		// values may be null.
		return infos;
	}


	

	/**
	 * Builds the command line from io.vpn.cmd followed by io.vpn.cmd.start.param0, param1 and so
	 * on, up to the first missing index, so a gap ends the list: with param0 and param2 set but
	 * param1 missing, only param0 is passed. Any failure running it becomes an IOException.
	 */
	public void connectVPN() throws IOException {
		log.trace("try to create a VPN connection");
		final String ipsecStartScript = this.properties.getProperty("io.vpn.cmd");
		Collection params = new ArrayList();
		params.add(ipsecStartScript);

		boolean stop = false;
		int i=0;
		while(!stop){
			String key = "io.vpn.cmd.start.param" + i;
			if(log.isTraceEnabled()){
				log.trace("search param: " + key);
			}
			String param = this.properties.getProperty(key);
			if(param != null){
				params.add(param);
			} else {
				stop = true;
			}
			i++;
		}

		// Copies the collection into the String[] that executeBlocking takes.
		Object[] arr = params.toArray();
		String[] execParams = new String[arr.length];
		System.arraycopy(arr, 0, execParams, 0, arr.length);
		try {
			log.trace("try to start ipsec...");
			this.execService.executeBlocking(execParams);
			log.trace("vpn done");
		} catch (Exception ex) {
			log.error("connectVPN() runs into", ex);
			throw new IOException("cannot setup VPN connection " + ex.getMessage());
		}
	}





	/**
	 * if cutStr is a substring of str. All characters before the first occurrence of
	 * cutSTr (and cutSTr starts also) is removed from str. 
	 */
	public static String cutOff(final String cutStr, final String str) {
		final int index = str.indexOf(cutStr);
		if(index > -1){
			// Example: cutOff("#BND:", "#BND: 2") gives " 2", which callers trim.
			final int endCutOffIndex = index + cutStr.length();
			return str.substring(endCutOffIndex);
		} else {
			return str;
		}
	}



	/**
	 * Renders the detach template into a temp file and runs it on the modem port. A non-zero chat
	 * exit is only logged, while IOExceptions from writing or chatting still propagate.
	 */
	public void detachGPRS() throws IOException{
		final String template = this.properties.getProperty("linuxIO.chat.detachGPRSTemplate", "/chat/gprsDisconnect.chat");

		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, "gprsDisconnect.chat");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		final String device = this.properties.getProperty("network.gsm.portName");
		ChatUtil.ChatResponse response = this.chatUtil.chat(device, file);
		if(response.exitCode == 0){
			log.trace("gprs detached");
		} else {
			log.warn("detach was not successful!");
		}
	}


	/**
	 * try to close the actual internet connection 
	 */
	public void disconnectGPRS() throws IOException{
		// With the module off there is no modem to talk to, so pppd is killed outright and any
		// error is only logged.
		if (!this.powerManagement.isModuleState("GSM")) { 
			log.debug("disconnectGPRS() with a disabled modem, kill pppd (if threre) and exit");
			try {
				this.execService.executeBlocking(new String[]{"killall", "-KILL", PPPD});
				log.trace("done");
			} catch (Exception ex) {
				log.error("disconnectGPRS() runs into", ex);
			}
			return;
		}
		
		log.trace("try to stop PPP (modem is enabled)");
		try {
			// SIGHUP comes first so that pppd can end the link itself; failing to send it is
			// thrown.
			this.execService.executeBlocking(new String[]{"killall", "-SIGHUP", PPPD});
			log.trace("done");
		} catch (Exception ex) {
			log.error("disconnectGPRS() runs into", ex);
			throw new IOException("cannot disconnect GPRS connection " + ex.getMessage());
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			log.error("disconnectGPRS() runs during wait for pppd into", ex);
			// continue
		}
		// If pppd is still alive after 1 s, escalate to SIGKILL and wait another second.
		if (isPPPDrunning()) {
			try {
				this.execService.executeBlocking(new String[]{"killall", "-KILL", PPPD});
				log.trace("done");
			} catch (Exception ex) {
				log.error("disconnectGPRS() runs into", ex);
				throw new IOException("cannot disconnect GPRS connection " + ex.getMessage());
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				log.error("disconnectGPRS() runs during wait (2) for pppd into", ex);
				// continue
			}		
		}
		
		// If ppp0 still exists or pppd still runs after SIGKILL, the device is rebooted through
		// PowerManagement.
		if (isPPPconnected() || isPPPDrunning()) {
			// the kill -9 was not successful
			log.fatal("disconnectGPRS() cannot kill pppd. Save events and restart.");
			powerManagement.reboot();
		}
		
		try {
			// Leaving data mode comes before the detach chat; IOExceptions from either are logged
			// and not rethrown.
			modemSwitchToCommandMode();
			detachGPRS();
		} catch (IOException ex) {
			log.error("runs during experimental detach into", ex);
		}

	}

	/**
	 * Works like connectVPN but reads io.vpn.cmd.stop.paramN keys, and a failing stop command is
	 * only logged. pluto is then sent SIGTERM, and /var/run/pluto is deleted whatever
	 * pluto.pid.file says, so at the default path isVPNconnected afterwards finds no pid file.
	 */
	public void disconnectVPN() throws IOException {
		log.trace("try to stop a VPN connection");
		final String ipsecStartScript = this.properties.getProperty("io.vpn.cmd");
		Collection params = new ArrayList();
		params.add(ipsecStartScript);

		boolean stop = false;
		int i=0;
		while(!stop){
			String key = "io.vpn.cmd.stop.param" + i;
			if(log.isTraceEnabled()){
				log.trace("search param: " + key);
			}
			String param = this.properties.getProperty(key);
			if(param != null){
				params.add(param);
			} else {
				stop = true;
			}
			i++;
		}

		Object[] arr = params.toArray();
		String[] execParams = new String[arr.length];
		System.arraycopy(arr, 0, execParams, 0, arr.length);
		try {
			log.trace("try to stop ipsec...");
			this.execService.executeBlocking(execParams);
			log.trace("vpn done");
		} catch (Exception ex) {
			log.error("connectVPN() runs into", ex);
		}


		execParams = new String[]{"killall", "-TERM", "pluto"};
		try {
			this.execService.executeBlocking(execParams);
		} catch (IOException ex) {
			log.error("disconnectVPN() runs during term pluto into", ex);
		}
		FileUtils.deleteQuietly(new File("/var/run/pluto"));
	}
	



	/** return the, after the last initialization function call, succesful 
	 * configured GSM band */
	public int getConfiguredBand() {
		return configuredBand;
	}
	


	/**
	 * Runs 'ifconfig <device>' and returns the first address parsed from its output, or null when
	 * none is listed. A non-zero exit throws, and the process is destroyed in every case.
	 */
	public InetAddress getInetAddress(String device) throws Exception{
		log.trace("getInetAddress(device)");
		Process process = null;
		String interfaceDescription = null; 
		InetAddress[] addresses = null;
		try {
			process = this.execService.execute(new String[]{IF_CONFIG_CMD, device});

			// stdout is drained on its own thread while waitFor blocks, so the child is not held
			// up by unread output.
			StreamReaderRunnable streamReader = new StreamReaderRunnable(process.getInputStream());
			Thread readerThread = new Thread(DefaultThreadGroup.getSharedInstance(), streamReader);
			readerThread.start();

			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new Exception("unexpected exitCode: " + exitCode);
			}
			try {
				// Waits at most 1 s for the reader; whatever it has collected by then is what gets
				// parsed.
				readerThread.join(1000);
			} catch (InterruptedException ex) {
				//continue
			}
			interfaceDescription = new String(streamReader.getByteArray());

			addresses = parseIfconfigOutput(interfaceDescription);
			if (addresses.length == 0) {
				if (log.isTraceEnabled()) {
					log.trace("no IPs found in '" + interfaceDescription + "'");
				}
				return null;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if(process != null){
				process.destroy();
			}
		}
		return addresses[0];
	}



	/**
	 * Runs the serial-number template once and extracts each identifier from response.err with
	 * parseChatResult. An identifier the log lacks maps to null instead of causing a failure.
	 */
	public Map getSNs(final String device) throws IOException{
		log.trace("getSNs()");

		final String template = this.properties.getProperty("network.gsm.gprs.snTmpl", "/chat/sn.chat");

		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, "sn.chat");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		ChatUtil.ChatResponse response = this.chatUtil.chat(device, file);

		Map infos = new HashMap();
		infos.put("IMEI", this.parseChatResult(IMEI_CMD, response.err));
		infos.put("IMSI", this.parseChatResult(IMSI_CMD, response.err));
		infos.put("SWVersion", this.parseChatResult(SW_VERSION_CMD, response.err));
		infos.put("ModelID", this.parseChatResult(MODE_IDENTIFICATION_CMD, response.err));
		infos.put("Manufactor", this.parseChatResult(MANUFACTOR_CMD, response.err));

		if (log.isTraceEnabled()) {
			StringBuffer buffer = new StringBuffer("getSNs()\n");
			for (Iterator it = infos.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				buffer.append(entry.getKey());
				buffer.append("=");
				buffer.append(entry.getValue());
				buffer.append("\n");
			}
			log.trace(buffer.toString());
		}
		return infos;
	}

	public boolean isBandConfigurationSet() {
		return bandConfigurationSet;
	}





	/**
	 * Decides only from the exit code of 'ifconfig <dev>': 0 means true and anything else false,
	 * and the output is not inspected. Any exception, including interruption, becomes an
	 * IOException.
	 */
	public boolean isNetDevConnected(String dev) throws IOException {
		Process process = null;
		try {
			process = this.execService.execute(new String[]{"ifconfig", dev});
			int exitCode = process.waitFor();
			boolean result = exitCode == 0;

			if(log.isTraceEnabled()){
				log.trace("isNetDevConnected() " + dev + ": " + result);
			}
			return result;
		} catch (Exception ex){
			log.error("isNetDevConnected() runs into", ex);
			throw new IOException("can't test " + dev + " interface");
		} finally {
			if(process != null){
				process.destroy();
			}
		}
	}




	/**
	 * Checks the interface ppp0 only, whatever peer name pppd was started with.
	 */
	public boolean isPPPconnected() throws IOException{
		return isNetDevConnected("ppp0");
	}

	/**
	 * @return <code>true</code> if the VPN connection is up; otherwise <code>false</code>.
	 * @throws IOException if an error was occured
	 */
	public boolean isVPNconnected() throws IOException{
		// A missing pid file means no VPN. A non-numeric one raises NumberFormatException from
		// getPlutoPid, whereas the pppd check maps that case to -1.
		final int pid;
		try {
			pid = getPlutoPid();
		} catch (FileNotFoundException ex) {
			log.trace("isVPNconnected() pluto PID file not found");
			return false;
		}
		return isProcessRunning(pid, "pluto");
	}


	/**
	 * Runs the switch template, then in either outcome sends 'AT' and expects 'OK' to confirm
	 * command mode; only that probe's exit code decides success. Failure is logged and not thrown,
	 * so callers continue regardless.
	 */
	public void modemSwitchToCommandMode() throws IOException{
		final String template = this.properties.getProperty("linuxIO.chat.switchToCommandModeTemplate", "/chat/switchToCommandMode.chat");
		
		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, "switchToCommandMode.chat");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();
		
		final String device = this.properties.getProperty("network.gsm.portName");
		ChatUtil.ChatResponse response = this.chatUtil.chat(device, file);
		// Exit codes 0 and 7 of the switch script form one branch, but both branches run the same
		// probe.
		if(response.exitCode == 0 || response.exitCode == 7) {
			//try to send an AT command, which should be
			//OK if we are really in command mode
			response = this.chatUtil.chat(device, 10, "AT OK");
			if(response.exitCode == 0){
				log.trace("switched from data to command mode");
				return;
			}
		} else {
			//try to send an AT command, which should be
			//OK if we are really in command mode
			response = this.chatUtil.chat(device, 10, "AT OK");
			if(response.exitCode == 0){
				log.trace("switched from data to command mode");
				return;
			}
		}
		log.warn("swtich from data mode was not successful!");
	}

	
	/**
	 * Example: an answer '+CSQ: 15,99' puts start after the prefix and mid at the comma, giving
	 * {15, 99}, while '+CSQ: 15' with no comma gives {15, 0}. Returns null when the log has no
	 * answer to AT+CSQ, and non-numeric fields raise NumberFormatException.
	 */
	public int[] parseCSQResponse(String response) {
		response = parseChatResult(CSQ_CMD, response);
		if(response == null){
			return null; //no CSQ found
		}
		final int start = response.indexOf(CSQ_START_PATTERN) + CSQ_START_PATTERN_LENGTH;
		final int mid = response.indexOf(',', start);
		boolean withoutBitErrorRate = false;
		final int end;
		if(mid <0){
			withoutBitErrorRate = true;
			end = response.length();
		} else {
			end = mid;
		}
		int[] result = new int[2];
		result[0] = Integer.parseInt(response.substring(start, end).trim());
		if(withoutBitErrorRate){
			return result;
		} else {
			String bitErrStr = response.substring(mid + 1).trim();
			result[1] = Integer.parseInt(bitErrStr);
			return result;
		}
	}
	
	/**
	 * remove everything from the chat result. We need only the response for the
	 * last request. 
	 * 
	 * @param request last request
	 * @param chatResult string with data to parse 
	 * @return response for <code>request</code>. Returns <code>null</code> if
	 * there was no response after the last <code>request</code>.
	 */
	public String parseChatResult(final String request, final String chatResult) {
		//remove noticable responses of the chat script
		int chatConversionationStartIndex = chatResult.indexOf(request);
		if(chatConversionationStartIndex < 0) {
			return null;
		}
		// A second occurrence of the request, if present, becomes the start in place of the first;
		// any later occurrences are ignored.
		final int secondStart = chatResult.indexOf(request, chatConversionationStartIndex + request.length());
		if(secondStart > 0) {
			chatConversionationStartIndex = secondStart;
		}
		// Skips the request text, the two-character '^M' and one more character. Example: for an
		// echo 'AT+CSQ^M^M' at position p, the start becomes p+9.
		chatConversionationStartIndex = chatConversionationStartIndex + request.length() + LINE_BRAKE_PATTERN.length() + 1;
		//the echo ends with two line brakes: do not start within the second
		if(chatResult.startsWith(LINE_BRAKE_PATTERN, chatConversionationStartIndex - 1)) {
			// If a '^M' begins at the character before the start, the echo carried a second one,
			// so step past it: in the example the check at p+8 matches and the start becomes p+10.
			// For 'AT+CSQ^M' followed by a newline, nothing moves.
			chatConversionationStartIndex++;
		}
		int chatConversationEndIndex = chatResult.indexOf(CHAT_CONVERSATION_END_PATTERN, chatConversionationStartIndex);
		if(chatConversationEndIndex < 0){
			// Without the end marker, the slice stops one character before the end of the log.
			chatConversationEndIndex = chatResult.length() - 1;
		}
		// Splits on '^M' by turning each into a NUL delimiter; StringTokenizer skips the empty
		// tokens between adjacent delimiters.
		StringTokenizer tokenizer = new StringTokenizer(StringUtils.replace(chatResult.substring(chatConversionationStartIndex, chatConversationEndIndex), LINE_BRAKE_PATTERN, "\0"), "\0");
		// If '^M' did not split the slice, try newlines instead, and keep that split only when it
		// yields more than one line.
		if(tokenizer.countTokens() == 1){
			//do a try with \n 
			final StringTokenizer alternativTokenizer = new StringTokenizer(chatResult.substring(chatConversionationStartIndex, chatConversationEndIndex), "\n");
			if(alternativTokenizer.countTokens() > 1){
				tokenizer = alternativTokenizer;
			}
		}
		String response;
		// Returns the first trimmed line that is not OK, a closing bracket, empty, a bare '^M', or
		// a chat timeout or expect line. Example: the slice '+CSQ: 15,99^M^MOK ' gives the tokens
		// '+CSQ: 15,99' and 'OK ', and the first is returned.
		while(tokenizer.hasMoreTokens()){
			response = tokenizer.nextToken().trim();
			//search for the first token of the remaining strings, which is
			//not a solicited response. There may come lines with shut 
			//message ('OK'), or the warning 'set timeout' etc.
			//with the ending bracket of exit code output
			if(!response.equals("OK") 
					&& !response.equals(")")
					&& !response.equals("")
					&& !LINE_BRAKE_PATTERN.equals(response)
					&& !response.startsWith(SET_TIMEOUT_PATTERN) 
					&& !response.startsWith(EXPECT_PATTERN)){
				return response;
			}
		}
		// Only filtered lines followed the request.
		return null;
	}
	
	public void setBandConfigurationSet(boolean bandConfigurationSet) {
		this.bandConfigurationSet = bandConfigurationSet;
	}

	/**
	 * Accepts only -1 (auto) and 0 to 3; any other value throws IllegalArgumentException and
	 * leaves the previous value in place.
	 */
	public void setConfiguredBand(int configuredBand) {
		switch (configuredBand) {
		case GSM_BAND_AUTO:
		case 0:
		case 1:
		case 2:
		case 3:
			this.configuredBand = configuredBand;
			break;
		default:
			throw new IllegalArgumentException("unkown GSM band");
		}

	}

	/**
	 * send an AT modem shutdown command throuh GPRS device
	 * 
	 * @throws IOException
	 */
	public void softwareModemShutdown() throws IOException{
		// Sends 'AT#SHDN' and expects 'OK'. A non-zero chat exit becomes an IOException, which
		// connectGPRS answers by cutting module power.
		final String device = this.properties.getProperty("network.gsm.portName");
		ChatUtil.ChatResponse response = this.chatUtil.chat(device, 10, "AT#SHDN OK");
		if(response.exitCode == 0){
			return;
		} else {
			throw new IOException("cannot shutdown (sw) modem");
		}
	}


	/**
	 * Renders the CSQ template once, then reruns it up to 10 times until a sufficient reading
	 * appears. A non-zero chat exit aborts at once with an IOException, and a log without a CSQ
	 * answer counts as the reading {0, 0}. Example: readings 5, 6 and 12 stop after the third run
	 * and return 12 with its bit error value.
	 */
	protected int[] checkFieldItensity(String device) throws IOException, FieldItensityException {
		final String template = this.properties.getProperty("network.gsm.gprs.checkCSQTmpl", "/ppp/checkCSQ.chat");

		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, "checkCSQ.chat");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		ChatUtil.ChatResponse response;
		int[] csq = null;
		int tryCounter = 0;
		outerLoop: while (true) {
			response = this.chatUtil.chat(device, file);
			switch (response.exitCode) {
			case 0:
				csq = parseCSQResponse(response.err);
				if (csq != null) {
					if (log.isDebugEnabled()) {
						log.debug("checkFieldItensity() CSQ: " + csq[0]);
					}
					// Sleeps only after an insufficient reading; a sufficient one leaves the loop
					// right below.
					if (!isCSQsufficient(csq[0])) {
						try {
							Thread.sleep(CSQ_RETRY_TIMEOUT);
						} catch (InterruptedException ex) {
							//continue
						}
					}
				} else {
					//no response
					log.error("checkFieldItensity() no CSQ response found");
					//set CSQ to minimum value
					csq = new int[]{0,0};
				}
				tryCounter++;
				//the last test was the last one (it is over)? Yes, if a sufficient CSQ was
				//found or the last test does also not reach a sufficient result
				if(isCSQsufficient(csq[0]) || tryCounter >= CSQ_MAX_TRY_COUNTER){
					break outerLoop;
				}
				// This break leaves only the switch, so the while loop runs the chat again.
				break;
			default:
				throw new IOException("problem during checkCSQ exitCode: " + response.exitCode);
			}
		}
		
		// The last reading decides: below 8 throws FieldItensityException carrying both values.
		if (csq[0] < MIN_CSQ) {
			throw new FieldItensityException("network field itensity too less.", csq[0], csq[1]);
		} else if (csq[0] == CSQ_NO_NETWORK) {
			// Reached only for 99, which passes the first test because it is above 8.
			throw new FieldItensityException("no network field itensity.", csq[0], csq[1]);
		}
		return csq;
	}

	/**
	 * Parses network.gsm.band. Missing or blank leaves the band unset, 'auto' in any letter case
	 * selects GSM_BAND_AUTO, and any other text must be an integer from 0 to 3. Example: '2' sets
	 * band 2 and the flag, while '5' or 'x' is logged, the flag stays false and configuredBand
	 * keeps its old value.
	 */
	protected void configureBand() {
		final String configBand = this.properties.getProperty("network.gsm.band");
		// Cleared first, so a failed parse never leaves an earlier true in place.
		setBandConfigurationSet(false);
		if (configBand == null || configBand.trim().equals("")) {
			// config item not found. Do nothing
			return;
		} else {
			try {
				if (configBand.equalsIgnoreCase("auto")) {
					setConfiguredBand(GSM_BAND_AUTO);

					setBandConfigurationSet(true);
				} else {
					setConfiguredBand(Integer.parseInt(configBand));
					setBandConfigurationSet(true);
				}
			} catch (Exception ex) {
				log.error("config error: network.gsm.band", ex);
				setBandConfigurationSet(false);
			}
			return;
		}
	}


	
	/**
	 * Prepares what 'pppd call' needs from the GPRS settings: optionally the resolver nameservers,
	 * then the CHAP/PAP secrets, the peer options file and the chat script that carries the APN.
	 */
	protected void configurePPP(GPRSSettings gprsSettings) throws IOException{
		if(log.isTraceEnabled()){
			log.trace("configurePPP() " + gprsSettings);
		}
		final String modemDev = this.properties.getProperty("network.gsm.portName");
		// Nameservers are written only when network.gsm.gprs.resolv is true, which is the default,
		// and network.dns.type is exactly 'comm'; write errors are only logged.
		if (ConfigParserUtil.parseBoolean(this.properties.getProperty("network.gsm.gprs.resolv", "true"))) {
			final String type = StringUtils.trimToEmpty(this.properties.getProperty("network.dns.type"));
			if(type.equals("comm")){
				try {
					DNSResolverUtil.setNameservers(gprsSettings.getNameservers());
				} catch (IOException ex) {
					log.error("configureNameservers() runs during write resolver configuration into", ex);
				}
			}
		}
		writePPPsecrets(gprsSettings.getUsername(), gprsSettings.getPassword());


		String template = this.properties.getProperty("network.gsm.gprs.optionsTmpl", "/ppp/options.template");
		final String chatScript = this.properties.getProperty("network.gsm.gprs.chat", "/etc/ppp/chat.gprs");
		String userAuth;
		// With a username this becomes user 'name' for the options template; without one the
		// placeholder is empty.
		if (gprsSettings.getUsername() != null) {
			userAuth = "user '" + gprsSettings.getUsername() + "'";
		} else {
			userAuth = "";
		}
		StringBuffer pppOptions = new StringBuffer();
		// Debug mode restarts syslogd, ignoring a failed kill, and enables the pppd 'debug'
		// option; otherwise the option is written commented out.
		if (ConfigParserUtil.parseBoolean(this.properties.getProperty("network.gsm.gprs.debug", "false"))) {
			try {
				try {
					this.execService.executeBlocking(new String[]{"killall", "-KILL", "syslogd"});
				} catch (Throwable ex) {
					// continue
				}
				this.execService.executeBlocking(new String[]{"syslogd"});
			} catch (Throwable ex) {
				log.error("runs during prepare pppd debug mode into", ex);
			}
			pppOptions.append("debug\n");
		} else {
			pppOptions.append("#debug\n");
		}
		if(this.properties.getProperty("network.gsm.gprs.record") != null){
			pppOptions.append("record ");
			pppOptions.append(this.properties.getProperty("network.gsm.gprs.record"));
			pppOptions.append('\n');
		}

		// Positional template arguments: chat script path, modem device, user clause and extra
		// options, in the order the options template receives them.
		Object[] params = new Object[]{chatScript, modemDev, userAuth, pppOptions};

		final String outFile = this.properties.getProperty("network.gsm.gprs.options", "/etc/ppp/peers/seldelia.gprs");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TemplateUtil.writeTemplate(out, template, params);
		LazyIOUtil.writeIfNecessary(new File(outFile), out.toByteArray());



		// The chat script is written to the same path that was passed into the options above, so
		// the peer file points at this output.
		template = this.properties.getProperty("network.gsm.gprs.chatTmpl", "/ppp/chat.template");
		// The chat template receives only the APN.
		params = new Object[]{gprsSettings.getAPN()};
		out = new ByteArrayOutputStream();
		TemplateUtil.writeTemplate(out, template, params);
		LazyIOUtil.writeIfNecessary(new File(chatScript), out.toByteArray());

		log.trace("configurePPP() done");
	}

	
	
	/**
	 * A non-blank network.gsm.gprs.apn bypasses the IMSI lookup entirely, and then username,
	 * password and the network.gsm.gprs.dns list also come from the properties. Otherwise the
	 * factory resolves the settings from the IMSI and may throw NoGPRSSettingsFoundException.
	 */
	protected GPRSSettings getGPRSSettings(String imsi) throws NoGPRSSettingsFoundException {
		final String apn = this.properties.getProperty("network.gsm.gprs.apn");
		if(apn == null || apn.trim().equals("")){
			return gprsSettingsFactory.getGPRSSettings(imsi);
		} else {
			GPRSSettings gprsSettings = new GPRSSettings();
			gprsSettings.setAPN(apn);
			gprsSettings.setUsername(this.properties.getProperty("network.gsm.gprs.username"));
			gprsSettings.setPassword(this.properties.getProperty("network.gsm.gprs.password"));

			String[] nameserverEntries = ConfigParserUtil.getStringArray(properties, "network.gsm.gprs.dns");
			gprsSettings.setNameservers(DNSResolverUtil.convert(nameserverEntries));
			return gprsSettings;
		}
	}
	


	/**
	 * Reads the decimal PID from the pppd pid file. A missing file throws FileNotFoundException
	 * from commons-io, which isPPPDrunning treats as not running, and content that does not parse
	 * returns -1.
	 */
	protected int getPPPDpid() throws IOException {
		log.trace("getPPPDpid()");
		final String pidFile = this.properties.getProperty(PPPD_PID_FILE_KEY, DEFAULT_PPPD_PID_FILE);
		try {
			return Integer.parseInt(FileUtils.readFileToString(new File(pidFile)).trim());
		} catch (NumberFormatException ex) {
			log.error("getPPPDpid() runs into", ex);
			return -1;
		}
	}
	
	/**
	 * Collects values from nameserverKey, nameserverKey.1, nameserverKey.2 and so on, stopping at
	 * the first missing or blank numbered key; only the unnumbered key may be absent without
	 * ending the scan. Example: with 'dns' unset, 'dns.1' set and 'dns.2' unset, the result holds
	 * just the dns.1 value.
	 */
	protected Collection getPPPNameservers(String nameserverKey){
		log.trace("getPPPNameservers()");
		Collection nameservers = new ArrayList();
		int counter = 0;
		String key = nameserverKey;
		do{
			if(log.isTraceEnabled()){
				log.trace("getPPPNameservers() read '" + key + "'");
			}
			final String dns = this.properties.getProperty(key);
			if(dns != null && !dns.trim().equals("")){
				nameservers.add(dns);
			} else {
				if(counter != 0){
					break;
				}
			}
			counter++;
			key = nameserverKey + "." + counter;
		} while(true);

		return nameservers;
	}




	/**
	 * Return the PID of the running pluto instance.
	 *  
	 * @throws IOException if the PID cannot be detected
	 */
	protected int getPlutoPid() throws IOException {
		log.trace("getPlutoPid()");
		final String pidFile = this.properties.getProperty(PLUTO_PID_FILE_KEY, DEFAULT_PLUTO_PID_FILE);

		// A missing file surfaces as FileNotFoundException, which isVPNconnected maps to false.
		return Integer.parseInt(FileUtils.readFileToString(new File(pidFile)).trim());
	}



	/**
	 * Example: 7 is too weak, 8 and 31 pass, 99 fails.
	 */
	protected boolean isCSQsufficient(int csq) {
		return csq >= MIN_CSQ && csq != CSQ_NO_NETWORK;
	}
	/**
	 * A pid file alone is not taken as proof: the PID must also belong to a process whose
	 * executable path ends in 'pppd'.
	 */
	protected boolean isPPPDrunning() throws IOException{
		final int pid; 
		try {
			pid = getPPPDpid();
		} catch (FileNotFoundException ex) {
			log.trace("isPPPDrunning() pppd PID file not found");
			return false;
		}
		if(pid < 0) {
//			this is legal if the system has not run 'pppd call ...' and the
//			file is not created yet! If no service is active, the system has
//			not run pppd. This is the normal state 
			return false;
		}
		
		return isProcessRunning(pid, PPPD);
	}
	
	
	
	/**
	 * Lists the /proc/<pid>/exe link with 'ls -al' and checks whether the link target ends with
	 * exeName, so a PID now held by another program gives false. A non-zero ls exit gives false,
	 * and an interrupted wait becomes IllegalStateException.
	 */
	protected boolean isProcessRunning(int pid, String exeName) throws IOException{
		log.trace("isProcessRunning()");
		final String path = "/proc/"+ pid + "/exe";
		Process process = null;
		boolean result = false; 
		try {
			process = this.execService.execute(new String[]{"ls", "-al", path});

			// we have to run a stream reader thread to get the stdout content of
			// the called process. If we do not run this, the called process
			// will not terminated
			StreamReaderRunnable stdReader = new StreamReaderRunnable(process.getInputStream());
			Thread stdReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), stdReader);
			stdReaderThread.start();
			
			
			int exitCode;
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException ex) {
				log.error("isProcessRunning() runs into", ex);
				throw new IllegalStateException("isProcessRunning() runs into an InterruptedException");
			}
			if (exitCode != 0) {
				log.trace("isProcessRunning() ls exit code is not 0");
				result = false;
			} else {
				// exitCode is 0. ls found a file
				try {
					stdReaderThread.join(1000);
				} catch (InterruptedException ex) {
					//continue
				}		
				final String out = new String(stdReader.getByteArray());
				// Example: output ending in '-> /usr/sbin/pppd' gives the target '/usr/sbin/pppd',
				// which ends with 'pppd'.
				result = parseLinkTarget(out).endsWith(exeName); 
			}
			if (log.isTraceEnabled()) {
				log.trace("isProcessRunning() - result: " + result);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if(process != null){
				process.destroy();
			}
		}

		return result;
	}

	/**
	 * Collects, in order, every address that follows the marker in ifconfig output, each passed
	 * through InetAddress.getByName. An address runs to the next space, a marker with no space
	 * after it throws, and output with no marker gives an empty array.
	 */
	protected InetAddress[] parseIfconfigOutput(String interfaceDescriptions)
	throws Exception{
		log.trace("parseIfconfigOutput()");
		int index = 0;

		Collection inetAddresses = new ArrayList(); 
		String inetAddress;

		do{ //test, if there is a <inet addr:> pattern
			index = interfaceDescriptions.indexOf(IFCONFIG_ADDRESS_MARKER, index);
			if(index > -1){
				// Moving index past the marker makes the next search start after this entry, which
				// is what lets the loop end.
				index += IFCONFIG_ADDRESS_MARKER_LENGTH;
				int end = interfaceDescriptions.indexOf(' ', index);
				if(end == -1){
					throw new Exception("unexpected output");
				}
				inetAddress = interfaceDescriptions.substring(index, end);
				inetAddresses.add(InetAddress.getByName(inetAddress));
			}
		} while(index > -1); 

		Object[] objs = inetAddresses.toArray();
		InetAddress[] localAddresses = new InetAddress[objs.length];
		System.arraycopy(objs, 0, localAddresses, 0, objs.length);
		if(log.isTraceEnabled()){
			for (int i=0; i< localAddresses.length; i++) {
				log.trace("parseIfconfigOutput() address: " + localAddresses[i]);
			}
		}
		log.trace("parseIfconfigOutput() - end");
		return localAddresses;
	}
	
	
	
	/**
	 * Returns the trimmed text after '->' in the ls output and drops one trailing '*'.
	 */
	protected String parseLinkTarget(String lsout){
		final int index = lsout.indexOf("->");
		String lsTarget = lsout.substring(index + "->".length()).trim();
		if(lsTarget.endsWith("*")){
			lsTarget = lsTarget.substring(0, lsTarget.length() - 1);
		}
		return lsTarget;
	}
	
	
	/**
	 * Only asks PowerManagement to set the GSM module on; connectGPRS calls it after the second
	 * failed PIN attempt.
	 */
	protected void resetModem() throws IOException{
		log.trace("resetModem()");

		this.powerManagement.setModuleState("GSM", true);
	}


	


	/**
	 * 
	 * @param device device to use, e.g. /dev/ttyS0
	 * @param pin new pin for the SIM
	 * @throws IOException
	 */
	protected void setSimPin(String device, String pin) throws IOException{
		if(device == null || device.trim().equals("")){
			throw new IllegalArgumentException("parameter device cannot be null or empty");
		}
		// A null pin stays null and a blank pin becomes an empty string; any other pin is passed
		// untrimmed as the only template argument.
		Object[] params = new Object[]{null};
		if(pin != null && pin.trim().equals("")){
			params[0] = "";
		} else {
			params[0] = pin;
		}

		final String template = this.properties.getProperty("network.gsm.gprs.setPINTmpl", "/ppp/setPIN.template");

		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, "setSimPIN.chat");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, params);
		out.flush();
		out.close();

		ChatUtil.ChatResponse response = this.chatUtil.chat(device, file);
		// Exit 0 or 7 counts as success. Exit 3 raises ModemNotFoundException, the only case
		// connectGPRS retries with recovery; 6 reports a PUK request, and any other code becomes
		// an IOException naming it.
		switch (response.exitCode) {
		case 0:
		case 7:
			return;
		case 3:
			throw new ModemNotFoundException("ModemNFEx:exitCode:3");
		case 6:
			throw new IOException("SIM PUK requested");
		default:
			throw new IOException("problem during setPin exitCode: " + response.exitCode);
		}
	}


	/**
	 * With a fixed band configured (not auto), asks the modem with AT#BND?, parses the number
	 * after '#BND:' and sends AT#BND=<band> only if the two differ. Example: configured 2 and
	 * answer '#BND: 0' send 'AT#BND=2'. Every failure, including an unparsable or missing answer,
	 * is logged, and the method returns without throwing.
	 */
	protected void switchGSMBand() {
		if (isBandConfigurationSet()) { // configuration was ok
			final String device = this.properties.getProperty("network.gsm.portName");
			if (GSM_BAND_AUTO != getConfiguredBand()) {
				ChatUtil.ChatResponse response = null;
				int currentBand;
				try {
					response = this.chatUtil.chat(device, 10, "AT#BND? OK");
					if (response.exitCode == 0) {
						final String bndResult = cutOff("#BND:", parseChatResult("AT#BND?", response.err)).trim();
						currentBand = Integer.parseInt(bndResult);
					} else {
						log.error("switchGSMBand can't get current band");
						return; // device seems not to be answering.
					}
				} catch (Exception ex) {
					if (response != null) {
						log.error("can't get current gsm band " + response.err, ex);
					} else {
						log.error("can't get current gsm band ", ex);
					}
					return;
				}
				// set the configured band only if the modem uses another one
				if (currentBand != getConfiguredBand()) { // switch band to the
															// configured band
					try {
						response = this.chatUtil.chat(device, 10, "AT#BND=" + getConfiguredBand() + " OK");
						if (response.exitCode != 0) {
							log.error("switchGSMBand can't set configured band");
						}
						return;
					} catch (IOException ex) {
						log.error("can't get current gsm band", ex);
						return;
					}
				} else { // the configured band is already in use
					return;
				}
			}

		} else { // a configuration error: do nothing
			return;
		}
	}



	/**
	 * Writes one line per file to chap-secrets and pap-secrets, each unless network.gsm.gprs.chap
	 * or network.gsm.gprs.pap turns it off (both default to true). Example: user u and password p
	 * give "u" * "p" * and a newline, the same line for both files; write errors are only logged.
	 */
	protected void writePPPsecrets(String user, String pass) throws IOException {
		final String secrets = MessageFormat.format("\"{0}\" * \"{1}\" *\n", user, pass);

		//********* write CHAP User/Pass
		// test, if the secrets should written
		if (ConfigParserUtil.parseBoolean(this.properties.getProperty("network.gsm.gprs.chap", "true"))) {
			try {
				LazyIOUtil.writeIfNecessary(new File("/etc/ppp/chap-secrets"), secrets.getBytes());
			} catch (IOException ex) {
				log.error("writePPPsecrets() runs into", ex);
			}
		}

		//********* write PAP User/Pass
		// test, if the secrets should written
		if (ConfigParserUtil.parseBoolean(this.properties.getProperty("network.gsm.gprs.pap", "true"))) {
			try {
				LazyIOUtil.writeIfNecessary(new File("/etc/ppp/pap-secrets"), secrets.getBytes());
			} catch (IOException ex) {
				log.error("writePPPsecrets() runs into", ex);
			}
		}
	}

}
