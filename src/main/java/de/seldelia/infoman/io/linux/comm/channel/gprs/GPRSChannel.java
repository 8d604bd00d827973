/*
 * Brings up a GPRS IP link by driving a GSM modem with AT chat scripts and a pppd process,
 * optionally through a multiplexer service that offers a virtual modem port beside the physical
 * one. configure must run first, since it sets the port names and builds the chat helper and
 * settings factory. connect powers and identifies the modem via setEnableHardware, unlocks the
 * SIM, waits for signal and registration, writes the pppd options, chat script and secrets, then
 * starts pppd and waits for an address. Modem facts collect in the shared infos map, mirrored to
 * the blackboard, where flags also track SIM reports and the one-time modem shutdown.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.handler.EmergencyShutdownHandler;
import de.seldelia.infoman.impl.HealthReportUtil;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.IFConfigUtil;
import de.seldelia.infoman.io.linux.comm.channel.AbstractChannel;
import de.seldelia.infoman.io.linux.comm.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.comm.channel.wifi.WifiChannel;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.route.RoutingUtil;
import de.seldelia.infoman.io.linux.file.FilePermissionUtil;
import de.seldelia.infoman.io.linux.io.Serial2SerialLink;
import de.seldelia.infoman.io.linux.io.Serial2TCPLink;
import de.seldelia.infoman.io.linux.io.SerialLink;
import de.seldelia.infoman.io.linux.msvc.MSVC;
import de.seldelia.infoman.io.linux.msvc.MinitParser;
import de.seldelia.infoman.io.linux.msvc.MinitService;
import de.seldelia.infoman.io.linux.msvc.MinitUtil;
import de.seldelia.util.blackboard.impl.BlackboardUtil;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Channel for the GSM modem; it passes itself to ModemAdapterFactory.createAdapter, so the
 * model-specific adapter receives this object, whose public chat method satisfies
 * ModemChatAdapter. connect, disconnect and isConnected are synchronized on the instance, so they
 * never run at once for one channel, while the other public methods take no lock.
 */
public class GPRSChannel
    extends AbstractChannel
    implements ModemChatAdapter
{
    protected static final String PPPD = "pppd";

    /**
     * Configuration key whose value overrides the pppd pid file path; when it is absent getPPPDpid
     * uses getPPPDPidFile.
     */
    protected static final String PPPD_PID_FILE_KEY = "pppd.pid.file";

    /**
     * Prefix of the modem's signal report; parseCSQResponse starts reading the number just after
     * it.
     */
    private final static String CSQ_START_PATTERN = "+CSQ: ";

    protected static final String CSQ_CMD = "AT+CSQ";

    private final static int CSQ_START_PATTERN_LENGTH = CSQ_START_PATTERN.length();

    /**
     * Lowest accepted CSQ value. isCSQsufficient rejects anything below it, and
     * checkNetworkSignalAndRegistration throws a GSMNetworkException when the last reading stays
     * below it.
     */
    private static final int MIN_CSQ = 8;

    /**
     * Pause in milliseconds between signal checks when a reading was parsed but was not yet good
     * enough; CSQ_MAX_TRY_COUNTER limits the wait to ten counted readings.
     */
    private final static long CSQ_RETRY_TIMEOUT = 500; // ms

    private final static int CSQ_MAX_TRY_COUNTER = 10;

    /**
     * A CSQ of 99 means the modem reports no measurable signal; it is above MIN_CSQ, so
     * isCSQsufficient and checkNetworkSignalAndRegistration exclude it explicitly.
     */
    private final static int CSQ_NO_NETWORK = 99;

    /**
     * Band value meaning the modem chooses the band itself; switchGSMBand does nothing when the
     * configured band equals it.
     */
    protected static final int GSM_BAND_AUTO = -1;

    private final static Log log = LogFactory.getLog(GPRSChannel.class);

    /**
     * Timeout argument for the short "AT OK" probes; the shutdown and band commands pass 10
     * instead.
     */
    private static final int DEFAULT_CHAT_TIMEOUT = 1;

    /**
     * Shared limit for consecutive SIM errors in the PIN step and for repeated registration
     * denials; each counter must exceed it, so the fourth failure triggers the modem shutdown.
     */
    private static final int DEFAULT_MAX_SIM_ERRORS_BEFORE_SHUTDOWN = 3;

    /**
     * Counts registration denials across connect calls; it is cleared only after a successful
     * signal and registration check, so failures in separate connect attempts add up.
     */
    private int cregAccessDeniedErrorCounter;

    /**
     * Blackboard key mirroring simProblemNotified, so initSIMproblemReportedFlag can read the
     * reported state back on later connects.
     */
    private static final String GSM_SIM_PROBLEM_REPORTED_BLACKBOARD_ITEM = "gsm.sim.problemReported";

    /**
     * Blackboard flag set when a SIM or registration problem switched the modem off; while it is
     * TRUE, connect does not switch the modem off again, and reportSIMok clears it.
     */
    private static final String GSM_PROBLEM_MODEM_RESTART_EXECUTED = "gsm.problem.restartExecuted";

    protected ChatUtil chatUtil;

    /**
     * Modem and network facts keyed by names such as gsm.IMEI, gsm.CSQ or gsm.CREG; filled by
     * getSNs, the modem adapter and the signal check, copied to the blackboard by
     * updateBlackboard, and read back for SELINT, firmware version and IMSI.
     */
    protected final Map infos = new HashMap();

    /**
     * When false, a roaming registration (CREG 5) makes isGSMregistrationSufficient throw instead
     * of accepting it.
     */
    protected boolean roamingAllowed;

    private final EmergencyShutdownHandler emergencyShutdownHandler;

    private GPRSSettings gprsSettings;

    private GPRSSettingsFactory gprsSettingsFactory;

    private MinitService cmuxService;

    private ModemAdapter modemAdapter;

    private SerialLink debuggingSerialLink;

    /**
     * Value of the pppd record option including its timestamp suffix, or null when no record path
     * is configured.
     */
    private String currentRecordFilename;

    private String gsmDebuggingTCPhost;

    private String gsmDebuggingType;

    private String physicalPortName;

    /**
     * SIM PIN from network.gsm.pin; setSimPin passes it to the PIN chat template and turns a blank
     * value into an empty string.
     */
    private String pin;

    /**
     * Port for all AT and pppd traffic during operation: the multiplexer's virtual port when cmux
     * is enabled, otherwise the same name as physicalPortName.
     */
    private String virtuaModemPortName;

    private boolean bandConfigurationSet;

    private boolean cmuxEnabled;

    private boolean gsmDebuggingEnabled;

    private boolean onDemand;

    private int configuredBand;

    private int errorCounterBeforeShutdown;

    private int gsmDebuggingSleepTime;

    private int gsmDebuggingTCPport;

    /**
     * Upper bound on power-on attempts in setEnableHardware; configure overwrites this initial 10
     * with network.gsm.maxModemOnOffSequences.
     */
    private int maxModemOnOffSequences = 10;

    /**
     * True while a SIM problem has been reported and not yet cleared, so reportSIMproblem fires at
     * most one event until reportSIMok resets it.
     */
    private boolean simProblemNotified;

    /**
     * DNS mode read in configure; only the value "comm" lets the GPRS settings' nameservers be
     * written to the resolver.
     */
    private String dnsType;

    public GPRSChannel(CommunicationManagerControl communicationManager)
    {
        // The class logger goes to AbstractChannel; the channel name "gprs" is the same string
        // that isGPRSConfigured compares with network.dev.
        super(log, communicationManager);
        setName("gprs");

        // the handler implementation is loaded by name
        try
        {
            // The shutdown handler is loaded reflectively by class name; any failure, whether the
            // class is absent, cannot be instantiated or does not implement the interface, ends
            // construction with an IllegalStateException, so every constructed channel holds a
            // handler for executeWorkaround.
            Class clazz = Class.forName("de.seldelia.infoman.handler.EmergencyShutdownHandlerImpl");
            Object instance = clazz.newInstance();
            emergencyShutdownHandler = (EmergencyShutdownHandler)instance;
        }
        catch (Exception ex)
        {
            log.fatal("get EmergencyShutdownHandler runs into", ex);
            throw new IllegalStateException("EmergencyShutdownHandler not found");
        }
    }

    /**
     * Renders the named template with params into a file called chatFile inside a temp folder from
     * TemplateUtil, then runs that file as a chat script on the given port and returns the exit
     * code and output. The stream is flushed and closed before chatUtil runs, so the whole script
     * is on disk when it is read.
     */
    public ChatResponse chat(String modemPortName, String template, String chatFile, Object[] params)
        throws IOException
    {
        // create location for the output
        File tempFolder = TemplateUtil.createTempFolder();

        File file = new File(tempFolder, chatFile);
        OutputStream out = new FileOutputStream(file);

        TemplateUtil.writeTemplate(out, template, params);

        out.flush();
        out.close();

        return chatUtil.chat(modemPortName, file);
    }

    /**
     * Reads every setting this channel uses and has to run before connect and the modem methods;
     * it also stops pppd when the configuration gives GPRS no role.
     */
    public void configure(Properties configuration)
        throws IOException
    {
        this.init(configuration);

        setDevice(configuration.getProperty("network.gsm.deviceName"));

        // chatUtil is built only on the target platform; elsewhere it stays unset, and every
        // method that probes or chats with the modem relies on it.
        if (PlatformUtil.isTargetPlatform())
        {
            chatUtil = new ChatUtil(execService, configuration);
        }

        dnsType = StringUtils.trimToEmpty(this.configuration.getProperty("network.dns.type"));
        gprsSettingsFactory = new GPRSSettingsFactory(configuration);

        physicalPortName = configuration.getProperty("network.gsm.portName");
        cmuxEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.cmux"));

        // The multiplexer service is parsed even when cmux is off, so the disabled branch below
        // can stop a service that may still be running.
        cmuxService = MinitParser.parse(configuration, "network.gsm.cmux.service");
        if (cmuxEnabled)
        {
            virtuaModemPortName = configuration.getProperty("network.gsm.cmux.portName");
            // Debug settings are read only with cmux enabled, since the debug link bridges
            // /dev/ttyMUX3; otherwise gsmDebuggingEnabled stays false and startGSMDebugging
            // returns at once.
            gsmDebuggingEnabled = ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.debug"));
            gsmDebuggingSleepTime =
                ConfigParserUtil.parseInteger(configuration.getProperty("network.gsm.debug.sleepTime"));
            gsmDebuggingType = configuration.getProperty("network.gsm.debug.type");
            gsmDebuggingTCPhost = configuration.getProperty("network.gsm.debug.tcp.host");
            gsmDebuggingTCPport = ConfigParserUtil.getInteger(configuration, "network.gsm.debug.tcp.port");
        }
        else
        {
            // Without the multiplexer all later traffic uses the physical port, so code that talks
            // to virtuaModemPortName needs no cmux check of its own.
            virtuaModemPortName = physicalPortName;

            MSVC.stopQuietly(cmuxService);
        }

        pin = configuration.getProperty("network.gsm.pin");

        this.setErrorCountBeforeReconnect(ConfigParserUtil.getInteger(configuration,
            "gprs.errorConnectionHandler.maxCommunicationErrorsBeforeDisconnect"));

        this.setErrorCountBeforeReset(ConfigParserUtil.getInteger(configuration,
            "gprs.errorConnectionHandler.maxCommunicationErrorsBeforeReset"));
        errorCounterBeforeShutdown =
            ConfigParserUtil.getInteger(configuration, "gprs.errorConnectionHandler.maxConnectionErrorsBeforeShutdown");

        maxModemOnOffSequences =
            ConfigParserUtil.getInteger(configuration, "network.gsm.maxModemOnOffSequences");

        roamingAllowed = ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.roamingAllowed"));

        // When neither GPRS, geo nor a Wi-Fi fallback needs the modem link, any pppd still running
        // is stopped.
        if (!GPRSChannel.isGPRSConfigured(configuration))
        {
            stopPPPD();
        }
    }

    /**
     * True when network.dev is "gprs", when infoman.geo is on, or when Wi-Fi is configured and
     * infoman.network.gprsFallback is on. Example: network.dev "wifi", infoman.geo false and a
     * configured Wi-Fi give true with fallback on and false with it off.
     */
    public static boolean isGPRSConfigured(Properties properties)
    {
        String dev = properties.getProperty("network.dev");
        boolean gpsConfigured = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.geo"));
        boolean gprsFallBack = ConfigParserUtil.parseBoolean(properties.getProperty("infoman.network.gprsFallback"));
        return "gprs".equals(dev) || gpsConfigured || (WifiChannel.isWifiConfigured(properties) && gprsFallBack);
    }

    /**
     * Fires msg as a communication event only for the first problem since the last reportSIMok and
     * records that state on the blackboard; later calls only trace. When several problems follow
     * each other, only the first message reaches listeners.
     */
    protected void reportSIMproblem(String msg)
    {
        if (log.isTraceEnabled())
        {
            log.trace("reportSIMproblem() " + msg);
        }

        if (!simProblemNotified)
        {
            fireCommunicationInformation(msg);
            simProblemNotified = true;
            BlackboardUtil.getBlackboard().put(GSM_SIM_PROBLEM_REPORTED_BLACKBOARD_ITEM, Boolean.TRUE);
        }

        log.trace("reportSIMproblem() done");
    }

    /**
     * Clears a pending SIM problem: fires "SIM OK" once and resets both blackboard flags, which
     * also allows the modem shutdown to happen again for future failures. Does nothing when no
     * problem was reported.
     */
    protected void reportSIMok()
    {
        log.trace("reportSIMok()");

        if (simProblemNotified)
        {
            fireCommunicationInformation("SIM OK");
            BlackboardUtil.getBlackboard().put(GSM_SIM_PROBLEM_REPORTED_BLACKBOARD_ITEM, Boolean.FALSE);
            BlackboardUtil.getBlackboard().put(GSM_PROBLEM_MODEM_RESTART_EXECUTED, Boolean.FALSE);

            simProblemNotified = false;
        }

        log.trace("reportSIMok() - done");
    }

    /**
     * Restores simProblemNotified from the blackboard so a report already sent is not repeated; a
     * missing value means false. If the lookup throws, the flag keeps its current value and only
     * an error is logged.
     */
    protected void initSIMproblemReportedFlag()
    {
        try
        {
            Boolean b = (Boolean)BlackboardUtil.getBlackboard().get(GSM_SIM_PROBLEM_REPORTED_BLACKBOARD_ITEM);
            if (b != null)
            {
                simProblemNotified = b;
            }
            else
            {
                simProblemNotified = false;
            }
        }
        catch (Exception ex)
        {
            log.error("runs during blackboard lookup " + GSM_SIM_PROBLEM_REPORTED_BLACKBOARD_ITEM + " into", ex);
        }
    }

    /**
     * Brings the link up in order: hardware and multiplexer, SIM PIN, band, SIM info, module
     * configuration, signal and registration, GPRS settings from the IMSI, pppd files, pppd, and
     * finally the wait for an IP address before the connect event fires. Returns at once when
     * already connected; a failing step throws and the later steps do not run.
     */
    public synchronized void connect()
        throws IOException
    {
        if (this.isConnected())
        {
            return;
        }

        // Powering the modem also reads its serial numbers and creates modemAdapter, which the SIM
        // info and module configuration steps below need; startCMUX then ensures the virtual port
        // answers before the PIN is sent through it.
        setEnableHardware(true);
        startCMUX();

        // handle SIM PIN of PUK problem
        boolean repeat = false;
        int setSimPinCounter = 0;
        // Loads the reported-problem flag first, so a problem reported before this call is not
        // fired again.
        initSIMproblemReportedFlag();
        // A SIMErrorException repeats the PIN step at once, without any pause between attempts.
        do
        {
            try
            {
                this.setSimPin(virtuaModemPortName);
                repeat = false;
            }
            catch (SIMErrorException ex)
            {
                if (log.isTraceEnabled())
                {
                    log.trace("setSimPIN() failed due to SIM card problem. #" + setSimPinCounter);
                }

                setSimPinCounter++;
                repeat = true;

                // The counter runs 1, 2, 3, 4 on consecutive failures, so the fourth
                // SIMErrorException (limit 3) ends the retries; the modem is switched off only if
                // no earlier attempt already did so, and the exception is rethrown either way.
                if (setSimPinCounter > DEFAULT_MAX_SIM_ERRORS_BEFORE_SHUTDOWN)
                {
                    if (!isGSMProblemShutdownAlreadyExecuted())
                    {
                        if (log.isErrorEnabled())
                        {
                            log.error("connect() GSM shutdown, due to "
                                + DEFAULT_MAX_SIM_ERRORS_BEFORE_SHUTDOWN
                                + " SIM card problems");
                        }
                        reportSIMproblem("n:SIM ERROR;disableHW");
                        // disable gsm module
                        setEnableHardware(false);
                        BlackboardUtil.getBlackboard().put(GSM_PROBLEM_MODEM_RESTART_EXECUTED, Boolean.TRUE);
                    }
                    else
                    {
                        log.trace("connect() GSM shutdown (SIM) already done");
                    }

                    throw ex;
                }
            }
        }
        while (repeat);

        // switchGSMBand catches and logs the chat errors it meets instead of throwing them, so a
        // band problem does not stop the connect.
        switchGSMBand(virtuaModemPortName);
        modemAdapter.addSIMcardInfo(virtuaModemPortName, this.infos);

        try
        {
            // Operation options for the modem adapter; powerSaving TRUE is the only entry, and
            // whatever the adapter returns is merged into infos.
            Map options = new HashMap();
            options.put("powerSaving", Boolean.TRUE);

            infos.putAll(modemAdapter.configModuleForOperation(virtuaModemPortName, options));
            // Success here clears both the SIM problem report and the registration denial count.
            checkNetworkSignalAndRegistration(virtuaModemPortName, infos);
            reportSIMok();
            cregAccessDeniedErrorCounter = 0;
        }
        catch (GSMNetworkException ex)
        {
            // type 1: registration access denied
            if (ex.getType() == 1)
            {
                // Registration denials count across connects; above the limit of 3 the modem is
                // switched off once, guarded by the blackboard flag, and the exception is rethrown
                // in every case.
                cregAccessDeniedErrorCounter++;
                if (cregAccessDeniedErrorCounter > DEFAULT_MAX_SIM_ERRORS_BEFORE_SHUTDOWN)
                {
                    if (!isGSMProblemShutdownAlreadyExecuted())
                    {
                        if (log.isErrorEnabled())
                        {
                            log.error("connect() GSM shutdown, due to "
                                + cregAccessDeniedErrorCounter
                                + " CREG problems");
                        }
                        reportSIMproblem("n:CREG;disableHW");
                        // disable gsm module
                        setEnableHardware(false);
                        BlackboardUtil.getBlackboard().put(GSM_PROBLEM_MODEM_RESTART_EXECUTED, Boolean.TRUE);
                    }
                }

            }
            throw ex;
        }
        finally
        {
            // Runs whether the checks succeeded or not, so the blackboard gets the latest CSQ and
            // CREG values even from a failed attempt.
            updateBlackboard(infos);
        }

        try
        {
            // The IMSI comes from the SIM info added to infos above; a configured APN takes
            // precedence over the IMSI lookup.
            gprsSettings =
                getGPRSSettings((String)infos.get("gsm.IMSI"));
        }
        catch (NoGPRSSettingsFoundException ex)
        {
            log.error("No GPRS configuration found", ex);
            // The missing-settings exception is wrapped in an IOException, which connect declares.
            throw new IOException(ex);
        }

        configurePPP();

        // Start time for the pppd connect duration stored on the blackboard below; it covers the
        // pppd start and the address wait, not the modem setup.
        long gprsConnectDuration = System.currentTimeMillis();

        // start pppd
        startPPPD();

        InetAddress inetAddress = null;
        int tryCounter = 0;

        try
        {
            // Short pause after pppd came up before the first address lookup; an interrupt only
            // ends the pause early.
            Thread.sleep(200);
        }
        catch (InterruptedException ex)
        {
        }

        // Address polling: the first miss waits 300 ms and every later miss 3000 ms, because
        // ipTestSleep changes at tryCounter 1 and keeps that value. With the limit of 60 misses
        // the wait can reach 300 + 59 × 3000 = 177300 ms before giving up. A lookup exception ends
        // the wait at once as an IPCP timeout.
        long ipTestSleep = 300;
        // wait for the ip address of the ppp device
        do
        {
            try
            {
                inetAddress = getInetAddress(this.getDevice());
            }
            catch (Exception ex)
            {
                log.error("runs into", ex);
                HealthReportUtil.increaseCounter("healthreport.gprs.ipcp.timeout", 1); 
                throw new IOException("pppd: IPCP timeout (no ip address)");
            }

            if (inetAddress == null)
            {
                if (tryCounter == 1)
                {
                    ipTestSleep = 3000;
                }

                try
                {
                    Thread.sleep(ipTestSleep);
                }
                catch (InterruptedException ex)
                {
                }

                tryCounter++;
            }
        }
        while ((inetAddress == null) && tryCounter < 60);

        // Still no address after 60 misses: counted in the health report and thrown as max retries
        // reached.
        if (inetAddress == null)
        {
            HealthReportUtil.increaseCounter("healthreport.gprs.ifconfig.maxRetry", 1); 
            throw new IOException("ppp0: wait for ip-addr: max retries reached");
        }

        // Elapsed milliseconds since just before startPPPD, stored as a string under
        // gsm.gprs.pppd.connectTime.
        gprsConnectDuration = System.currentTimeMillis() - gprsConnectDuration;
        BlackboardUtil.getBlackboard().put("gsm.gprs.pppd.connectTime", Long.toString(gprsConnectDuration));

        fireConnect(inetAddress);
    }

    /**
     * Detach from the gprs network.
     * 
     * @param modemPortName modem port
     * @throws IOException on error
     */
    public void detachGPRS(String modemPortName)
        throws IOException
    {
        // The detach chat comes from the template at linuxIO.chat.detachGPRSTemplate, or the
        // bundled /chat/gprsDisconnect.chat, written to gprsDisconnect.chat. Exit code 0 and the
        // tolerated codes 7 and 8 count as success; any other code is logged with the response and
        // thrown.
        ChatResponse response = this.chat(modemPortName,
            "linuxIO.chat.detachGPRSTemplate",
            "/chat/gprsDisconnect.chat",
            "gprsDisconnect.chat", null);

        if (response.exitCode != 0)
        {
            // detach from GPRS service
            // exit codes 7 and 8 are tolerated
            if ((response.exitCode != 7) && (response.exitCode != 8))
            {
                log.error(new StringBuffer().append("detachGPRS: ").append(response).toString());

                throw new IOException("detach wasn't succesful");
            }
        }

        log.trace("gprs detached");
    }

    public synchronized void disconnect()
        throws IOException
    {
        log.trace("disconnect()");

        // Listeners are told before pppd is stopped; the port for the detach commands is chosen
        // after that.
        this.fireBeforeDisconnect();
        stopPPPD();

        String modemPort = physicalPortName;

        // With cmux the virtual port is probed up to twice; only when both probes fail is the
        // multiplexer stopped and the detach sent over the physical port instead.
        if (cmuxEnabled)
        {
            // verify modem at Logical Channel 0 (MUX0)
            log.debug("check for working MUX0 port");
            ChatResponse response = chatUtil.chat(virtuaModemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");
            if (response.exitCode == 0)
            {
                log.debug("MUX0 port is working -> use virutal port");
                modemPort = virtuaModemPortName;
            }
            else
            {
                log.debug("MUX0 port second check");
                response = chatUtil.chat(virtuaModemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");

                if (response.exitCode == 0)
                {
                    log.debug("MUX0 port is working -> (2) use virutal port");
                    modemPort = virtuaModemPortName;
                }
                else
                {
                    log.warn("MUX not working");
                    stopCMUX();
                }
            }
        }

        // The modem is brought back to command mode, a no-op when it already answers AT, before
        // the detach chat is sent.
        modemSwitchToCommandMode(modemPort);
        this.detachGPRS(modemPort);

        fireDisconnect();

        log.trace("disconnect() - done");
    }

    public boolean executeWorkaround(int errorCounter)
        throws IOException
    {
        // When ChannelUtil finds a workaround necessary for errorCounter against
        // errorCounterBeforeShutdown, the emergency handler shuts the hardware down and true is
        // returned; otherwise the inherited workaround decides.
        if (ChannelUtil.isWorkaroundNecessary(errorCounter, errorCounterBeforeShutdown))
        {
            HealthReportUtil.increaseCounter("healthreport.gprs.executeWorkaround.emergSHDN", 1); 
            // trigger hw-shutdown and restart
            emergencyShutdownHandler.shutdown("ConnErr:" + errorCounter);
            return true;
        }

        return super.executeWorkaround(errorCounter);
    }

    public int getConfiguredBand()
    {
        return this.configuredBand;
    }

    public int getLinkQuality()
        throws IOException
    {
        return super.getLinkQuality();
    }

    /**
     * @param modemPortName
     * @return Map with modem information
     * @throws IOException on error
     */
    public Map getSNs(String modemPortName)
        throws IOException
    {
        log.trace("getSNs()");

        // Runs the serial number chat and parses its stderr into a map keyed by AT command; the
        // model ID read here chooses the modem adapter, and the SELINT and software version later
        // steer configurePPP.
        ChatResponse response = this.chat(modemPortName,
            "network.gsm.gprs.snTmpl",
            "/chat/sn.chat",
            "sn.chat", null);

        if (response.exitCode != 0)
        {
            throw new IOException("can get modem status information");
        }

        Map chatResults = ChatUtil.parseResults(response.err);
        Map modemInfos = new HashMap();

        // SELINT is stored as an Integer so getSELINT can cast it; a missing or non-numeric answer
        // makes Integer.valueOf throw NumberFormatException, while other missing answers are
        // stored as null.
        modemInfos.put("gsm.SELINT", Integer.valueOf((String)chatResults.get("AT#SELINT?")));
        modemInfos.put("gsm.IMEI", chatResults.get("AT+CGSN"));
        modemInfos.put("gsm.SWVersion", chatResults.get("AT+CGMR"));
        modemInfos.put("gsm.ModelID", chatResults.get("AT+CGMM"));
        modemInfos.put("gsm.Manufactor", chatResults.get("AT+GMI"));

        if (log.isTraceEnabled())
        {
            StringBuffer buffer = new StringBuffer("getSNs()\n");
            Iterator it = modemInfos.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
                buffer.append("\n");
            }

            log.trace(buffer.toString());
        }

        return modemInfos;
    }

    public Map getStatusInformation()
    {
        Map statusInfos = new HashMap();

        try
        {
            // A found address is written into the shared infos map, not only into the result, so
            // it stays there for later calls; an IOException text goes only into the returned map
            // under address.
            InetAddress address = this.getInetAddressQuietly(this.getDevice());
            if (address != null)
            {
                infos.put("address", address.toString());
            }
        }
        catch (IOException ex)
        {
            statusInfos.put("address", new StringBuffer().append(ex.getClass()
                .getName()).append(":").append(ex.getMessage())
                .toString());
        }

        // Entries from infos overwrite entries already set here, so an error text under address is
        // replaced when infos still holds an address from an earlier call.
        statusInfos.putAll(this.infos);

        return statusInfos;
    }

    /**
     * Prepares the modem for standby: uses the virtual port if the multiplexer answers within two
     * probes, otherwise stops the multiplexer and uses the physical port, then lets the adapter
     * configure sleep with options. I/O errors are logged rather than thrown.
     */
    public void initStandby(Map options)
    {
        // verify modem at Logical Channel 0 (MUX0)
        String modemPort = physicalPortName;

        if (cmuxEnabled)
        {
            try
            {
                ChatResponse response = chatUtil.chat(virtuaModemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");
                if (response.exitCode == 0)
                {
                    log.debug("MUX0 port is working -> use virutal port");
                    modemPort = virtuaModemPortName;
                }
                else
                {
                    log.debug("MUX0 port second check");
                    response = chatUtil.chat(virtuaModemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");
                    if (response.exitCode == 0)
                    {
                        log.debug("MUX0 port is working -> (2) use virutal port");
                        modemPort = virtuaModemPortName;
                    }
                    else
                    {
                        log.warn("MUX not working");
                        stopCMUX();
                    }
                }
            }
            catch (Exception ex)
            {
                log.error("initStandby() runs into", ex);
            }
        }

        try
        {
            modemAdapter.configModuleForSleep(modemPort, options);
        }
        catch (IOException ex)
        {
            log.error("initStandby() runs into", ex);
        }
    }

    public boolean isBandConfigurationSet()
    {
        return bandConfigurationSet;
    }

    public synchronized boolean isConnected()
        throws IOException
    {
        // gprsSettings is first set by connect after the SIM and network checks, so until a
        // connect got that far the channel reports not connected without asking the superclass.
        if (this.gprsSettings == null)
        {
            return false;
        }

        return super.isConnected();
    }

    /**
     * @param modemPortName
     * @return true when modem is responding
     * @throws IOException on error
     */
    public boolean isModemResponding(String modemPortName)
        throws IOException
    {
        log.trace("isModemResponding()");

        // True only when the chat of a bare "AT" expecting "OK" exits with 0 on that port.
        ChatResponse response = chatUtil.chat(modemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");

        return response.exitCode == 0;
    }

    /**
     * @return true when the modem answers on its physical port (network.gsm.portName)
     * @throws IOException on error
     */
    public boolean isModemResponding()
        throws IOException
    {
        return isModemResponding(physicalPortName);
    }

    public boolean isOnDemand()
    {
        return this.onDemand;
    }

    public boolean isPPPconnected()
        throws IOException
    {
        // Decided by whether ifconfig succeeds for the channel's device; see isNetDevConnected.
        return this.isNetDevConnected(this.getDevice());
    }

    /**
     * @param response
     * @return 2 element array with CSQ (index 0) and SQ sub value (index 1)
     */
    public int[] parseCSQResponse(String response)
    {
        // Takes the AT+CSQ answer out of the chat output and returns {rssi, ber}, or null when no
        // answer is found. Example: "+CSQ: 17,99" puts start just past the six-character prefix,
        // mid on the comma, and gives {17, 99}. Without a comma the rest of the answer is the rssi
        // and the second element stays 0.
        response = ChatUtil.parseChatResult(CSQ_CMD, response);

        if (response == null)
        {
            return null;
        }
        int start = response.indexOf(CSQ_START_PATTERN) + CSQ_START_PATTERN_LENGTH;
        int mid = response.indexOf(',', start);
        boolean withoutBitErrorRate = false;

        if (mid < 0)
        {
            withoutBitErrorRate = true;
            mid = response.length();
        }

        int[] result = new int[2];
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and
        // checkNetworkSignalAndRegistration does not catch it.
        result[0] = Integer.parseInt(response.substring(start, mid).trim());

        if (withoutBitErrorRate)
        {
            return result;
        }

        String bitErrStr = response.substring(mid + 1).trim();
        result[1] = Integer.parseInt(bitErrStr);

        return result;
    }

    /**
     * @throws IOException on error
     */
    public boolean setDefaultRoute()
        throws IOException
    {
        // Reads the device's address and point-to-point peer, reports an identical pair, then sets
        // the default route through the peer. When dnsType is "comm" it also reads gprsSettings,
        // set by connect, and installs its nameservers.
        IFConfigUtil.IConfig config = IFConfigUtil.getConfig(this.getDevice());
        reportPtPIssue(config);
        boolean result = RoutingUtil.setDefaultRoute(config.getPtp());

        if (this.dnsType.equals("comm")
            && (this.gprsSettings.getNameservers() != null))
        {
            DNSResolverUtil.setNameservers(this.gprsSettings.getNameservers());
        }
        return result;
    }

    /**
     * @throws IOException
     */
    public void setEnableHardware(boolean enable)
        throws IOException
    {
        // Powers the modem on or off after stopping pppd. Switching on first tries the virtual
        // port when cmux is enabled: a responding port leads to command mode, serial numbers, a
        // new modem adapter and module setup, then returns. Every other case stops the multiplexer
        // and works on the physical port, power-cycling a silent modem up to
        // maxModemOnOffSequences times. Switching off uses the AT shutdown and falls back to the
        // power management switch.
        if (log.isTraceEnabled())
        {
            log.trace("setEnableHardware() " + enable);
        }

        HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.on", 1); 

        this.stopPPPD();

        // 1st try to use cmux
        if (cmuxEnabled && enable)
        {
            if (isModemResponding(virtuaModemPortName))
            {
                try
                {
                    this.modemSwitchToCommandMode(virtuaModemPortName);

                    infos.putAll(this.getSNs(virtuaModemPortName));
                    modemAdapter = ModemAdapterFactory.createAdapter(this, (String)infos.get("gsm.ModelID"), configuration);
                    infos.putAll(modemAdapter.configModuleForOperation(virtuaModemPortName, null));
                    updateBlackboard(infos);
                    return;
                }
                catch (IOException ex)
                {

                }
            }
        }

        // Reached when cmux is off, when switching off, when the virtual port stayed silent, or
        // after an IOException on the virtual path, which is dropped without logging; the
        // multiplexer is stopped before the physical port is used.
        this.stopCMUX();

        // 2nd fall back logic using physical modem port
        try
        {
            this.modemSwitchToCommandMode(physicalPortName);
            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.modemSwitchToCommandModeSuccesful", 1); 
        }
        catch (IOException ex)
        {
            // start module
            log.trace("modem seems to be off");
            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.modemSwitchToCommandModeFailed", 1); 
            // Each pass asks power management to switch the GSM module on and then probes the
            // physical port; the loop ends on an answer or once the counter reaches
            // maxModemOnOffSequences, and the count goes into the health report.
            int modemOnOffSequenceCounter = 0;
            do
            {
                log.trace("try to enable modem");
                this.powerManagement.setModuleState("GSM", true);
                modemOnOffSequenceCounter++;

            }
            while (!isModemResponding(physicalPortName) && (modemOnOffSequenceCounter < maxModemOnOffSequences));
            
            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.modemOnSeqCounter", modemOnOffSequenceCounter); 

            // Reaching the limit counts as a missing modem and aborts with ModemNotFoundException.
            if (modemOnOffSequenceCounter >= maxModemOnOffSequences)
            {
                HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.maxSeqCounter", 1); 
                // fatal error
                throw new ModemNotFoundException("can't enable modem");
            }
        }

        // Switching on repeats identification and setup on the physical port and replaces
        // modemAdapter with one for the model ID just read.
        if (enable)
        {
            infos.putAll(this.getSNs(physicalPortName));
            modemAdapter = ModemAdapterFactory.createAdapter(this, (String)infos.get("gsm.ModelID"), configuration);
            infos.putAll(modemAdapter.configModuleForOperation(physicalPortName, null));

            updateBlackboard(infos);
            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.onSuccess", 1); 
        }
        else
        {
            try
            {
                // power off modem using chat script
                this.softwareModemShutdown(physicalPortName);
                HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.shdnSuccess", 1); 
            }
            catch (IOException ex)
            {
                log.error("Modem Software Shutdown failed", ex);
                HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.shdnFailed", 1); 

                // fall back to the hardware shutdown
                this.powerManagement.setModuleState("GSM", false);
                HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.GSMfalse", 1); 
            }
        }

        log.trace("setEnableHardware() done");
    }

    public void setOnDemand(boolean onDemand)
    {
        this.onDemand = onDemand;
    }

    /**
     * @param modemPortName
     * @throws IOException on error
     */
    public void softwareModemShutdown(String modemPortName)
        throws IOException
    {
        // Sends AT#SHDN with a timeout argument of 10 and on success waits 6600 ms before
        // returning; a non-zero exit code throws, which makes setEnableHardware fall back to
        // cutting the power.
        ChatResponse response = chatUtil.chat(modemPortName, 10, "AT#SHDN OK");

        if (response.exitCode != 0)
        {
            throw new IOException("cannot shutdown (sw) modem");
        }

        try
        {
            Thread.sleep(6600);
        }
        catch (InterruptedException ex)
        {
            log.error("runs into", ex);
        }
    }

    /**
     * Test hook with the same effect as setEnableHardware(false).
     */
    public void testModemOff()
        throws IOException
    {
        this.setEnableHardware(false);
    }

    /**
     * Test hook with the same effect as setEnableHardware(true).
     */
    public void testModemOn()
        throws IOException
    {
        this.setEnableHardware(true);
    }

    /**
     * Reconfigures the modem for operation on the operating port after standby, passing options
     * through; the adapter's returned info is not merged into infos, and I/O errors are only
     * logged.
     */
    public void wakeupAfterStandby(Map options)
    {
        try
        {
            modemAdapter.configModuleForOperation(virtuaModemPortName, options);
        }
        catch (IOException ex)
        {
            log.error("wakeupAfterStandby() runs into", ex);
        }
    }

    /**
     * Appends "name value[suffix]" and a newline for a configured key and returns the value with
     * its suffix; appends nothing and returns null when the key is absent. Example:
     * network.gsm.gprs.mtu = 1400 appends "mtu 1400\n" and returns "1400".
     */
    protected String addPPPoption(StringBuffer pppOptions, String configurationKey, String pppOptionName, String suffix)
    {
        String option = null;
        if (this.configuration.getProperty(configurationKey) != null)
        {
            pppOptions.append(pppOptionName);
            pppOptions.append(" ");
            option = this.configuration.getProperty(configurationKey);
            pppOptions.append(option);

            if (suffix != null)
            {
                pppOptions.append(suffix);
                option = option + suffix;
            }

            pppOptions.append('\n');
        }
        return option;
    }

    /**
     * @param modemPortName
     * @param templateKey
     * @param defaultTemplatePath
     * @param chatFile
     * @param params
     * @return chat response
     * @throws IOException
     */
    protected ChatResponse chat(String modemPortName,
                                String templateKey,
                                String defaultTemplatePath,
                                String chatFile,
                                Object[] params)
        throws IOException
    {
        // A template path configured under templateKey takes precedence; defaultTemplatePath is
        // used only when the key is absent, not when it is blank.
        String template =
            configuration.getProperty(templateKey,
                defaultTemplatePath);

        return this.chat(modemPortName, template, chatFile, params);
    }

    /**
     * Polls signal and registration with the checkCSQ chat until both are good or ten readings
     * were counted, storing rssi, bit error rate, dBm, signal indicator and CREG in infos each
     * time. Afterwards it throws GSMNetworkException for too low a signal, for 99, or for a
     * registration still searching. A denied or unknown registration throws as soon as it is
     * checked with sufficient signal.
     */
    protected void checkNetworkSignalAndRegistration(String modemPortName, Map infos)
        throws IOException, GSMNetworkException
    {
        int[] csq = null;
        int registration = -1;
        ChatResponse response;
        int tryCounter = 0;
        // check the signal
        do
        {
            response = chat(modemPortName, "network.gsm.gprs.checkCSQTmpl", "/ppp/checkCSQ.chat", "checkCSQ.chat", null);

            switch (response.exitCode)
            {
                case 0: // OK
                    // One chat output carries both the AT+CSQ answer and the CREG report, so both
                    // values come from the same response.
                    csq = parseCSQResponse(response.err);
                    registration = GSMUtil.parseCREGReport(response.err);

                    if (csq != null)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("checkFieldItensity() CSQ: " + csq[0]);
                        }

                        infos.put("gsm.CSQ", new Integer(csq[0]));
                        infos.put("gsm.BitErr", new Integer(csq[1]));
                        infos.put("gsm.signaldBm", new Integer(GSMUtil.rssi2dBm(csq[0])));
                        infos.put("gsm.signalInd", new Integer(GSMUtil.dBm2signalStrength(GSMUtil
                            .rssi2dBm(csq[0]))));
                        infos.put("gsm.CREG", new Integer(registration));

                        // break leaves only the switch, not the loop; the loop condition then sees
                        // the sufficient status and ends without counting this reading or
                        // sleeping.
                        if (isGSMStatusSufficient(csq[0], registration))
                        {
                            break;
                        }

                        try
                        {
                            Thread.sleep(CSQ_RETRY_TIMEOUT);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                    else
                    {
                        log.error("checkFieldItensity() no CSQ response found");

                        // A successful chat without a CSQ answer counts as zero signal, so the
                        // loop retries at once without the pause, and after ten such readings the
                        // too-low check below throws.
                        csq = new int[2];
                        csq[0] = 0;
                        csq[1] = 0;
                    }
                    tryCounter++;
                    break;

                // Codes 3 to 7 fall through the following cases into the default throw, so each
                // ends in an IOException carrying its exit code; reportSIMproblem fires only while
                // no problem is flagged, so at most the first label reached is sent.
                case 3: // BUSY
                    reportSIMproblem("n:checkCSQ:BUSY");

                case 4: // NO CARRIER
                    reportSIMproblem("n:checkCSQ:NO CARRIER");

                case 5: // SIM PUK
                    reportSIMproblem("n:checkCSQ:SIM PUK");

                case 6: // SIM PIN
                    reportSIMproblem("n:checkCSQ:SIM PIN");

                case 7: // ERROR
                    reportSIMproblem("n:checkCSQ:ERROR");

                default:
                    throw new IOException("problem during checkCSQ exitCode: "
                        + response.exitCode);

            }
        }
        while ((!isGSMStatusSufficient(csq[0], registration)) && (tryCounter < CSQ_MAX_TRY_COUNTER));

        // do we have a network field itensity
        if (csq[0] < MIN_CSQ)
        {
            // Too low a signal after the loop; tryCounter in the message shows how many readings
            // were counted.
            reportSIMproblem("CSQ too low");

            throw new GSMNetworkException("network field itensity too less. "
                + "(tryCounter:" + tryCounter + ")", csq[0], csq[1]);
        }

        // A reading of 99 passes the MIN_CSQ test above, so it is caught separately here.
        if (csq[0] == CSQ_NO_NETWORK)
        {
            reportSIMproblem("no CSQ");

            throw new GSMNetworkException("no network field itensity. "
                + "(tryCounter:" + tryCounter + ")", csq[0], csq[1]);
        }

        // Throws for a registration still at 2 (searching) after the last reading; denied, unknown
        // or disallowed roaming codes throw from inside the check itself.
        if (!isGSMregistrationSufficient(registration))
        {
            throw new GSMNetworkException("searching (tryCounter:"
                + tryCounter + ")", registration);
        }
    }

    /**
     * Writes what pppd needs for the peer: resolver entries, PAP/CHAP secrets, the peer options
     * file and the chat script, plus optional ip-up and ip-down hooks. It needs gprsSettings from
     * connect and, for the chat template choice, the SELINT and firmware values in infos. Files go
     * through LazyIOUtil.writeIfNecessary.
     */
    protected void configurePPP()
        throws IOException
    {
        if (log.isTraceEnabled())
        {
            log.trace("configurePPP() " + this.gprsSettings);
        }

        // configure resolv.conf file
        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.resolv", "true")))
        {
            // Only the "comm" DNS mode with nameservers in the settings writes the resolver; a
            // write failure is logged and configuration continues.
            String type = StringUtils.trimToEmpty(this.configuration.getProperty("network.dns.type"));
            if (type.equals("comm")
                && (this.gprsSettings.getNameservers() != null))
            {
                try
                {
                    DNSResolverUtil.setNameservers(this.gprsSettings.getNameservers());
                }
                catch (IOException ex)
                {
                    log.error("configureNameservers() runs during write resolver configuration into", ex);
                }
            }
        }

        // configure PAP and CHAP
        this.writePPPsecrets(this.gprsSettings.getUsername(), this.gprsSettings.getPassword());

        // create pppd peer options
        String template =
            this.configuration.getProperty("network.gsm.gprs.optionsTmpl",
                "/ppp/options.template");

        String chatScript = this.configuration.getProperty("network.gsm.gprs.chat", "/etc/ppp/chat.gprs");
        String userAuth;
        // Becomes the user option with the name in single quotes, e.g. user 'web' for username
        // web; empty when no username is set.
        if (this.gprsSettings.getUsername() != null)
        {
            userAuth = new StringBuffer().append("user '").append(this.gprsSettings.getUsername()).append("'").toString();
        }
        else
        {
            userAuth = "";
        }

        StringBuffer pppOptions = new StringBuffer();

        // pppd debug mode also restarts syslogd: a running one is killed with errors ignored and a
        // new one is started; a failed restart is logged and debug is still added to the options.
        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.debug", "false")))
        {
            try
            {
                try
                {
                    execService.executeBlocking(new String[]
                                { "killall", "-KILL", "syslogd" });

                }
                catch (Throwable ex)
                {
                }

                execService.executeBlocking(new String[]
                            { "syslogd" });
            }
            catch (Throwable ex)
            {
                log.error("runs during prepare pppd debug mode into", ex);
            }

            pppOptions.append("debug\n");
        }
        // The record dump gets a suffix of a timestamp in the d.M.yyyy-H.m.s.S pattern plus
        // ".dump", so each configurePPP call names a new dump file; the resulting value is kept in
        // currentRecordFilename.
        currentRecordFilename =
            addPPPoption(pppOptions,
                "network.gsm.gprs.record",
                "record",
                new StringBuffer().append(".")
                    .append(new SimpleDateFormat("d.M.yyyy-H.m.s.S").format(new Date()))
                    .append(".dump")
                    .toString());

        addPPPoption(pppOptions, "network.gsm.gprs.log", "logfile", null);
        addPPPoption(pppOptions, "network.gsm.gprs.mtu", "mtu", null);
        addPPPoption(pppOptions, "network.gsm.gprs.mru", "mru", null);

        // Template arguments in order: chat script path, operating modem port, user option and the
        // collected extra options; the options template decides where each one goes.
        Object[] params =
            new Object[]
                        {
                            chatScript,
                            virtuaModemPortName,
                            userAuth,
                            pppOptions
                        };

        String outFile =
            this.configuration.getProperty("network.gsm.gprs.options",
                "/etc/ppp/peers/seldelia.gprs");

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        TemplateUtil.writeTemplate(out, template, params);
        // The peer file path defaults to /etc/ppp/peers/seldelia.gprs, the same name as the
        // default peer seldelia.gprs that startPPPD passes to pppd call.
        LazyIOUtil.writeIfNecessary(new File(outFile), out.toByteArray());

        // create chat script
        template =
            this.configuration.getProperty("network.gsm.gprs.chatTmpl",
                "/ppp/chat.template");

        // A SELINT 2 modem on firmware 07.03.x or above 10.00.052 gets a variant chat template,
        // found by appending .SELINT2_07.03.x to the configured path; getSELINT falls back to 1
        // when infos holds no SELINT.
        if ((this.getSELINT() == 2) && this.isModemFirmware07_03_Or_10_00_53())
        {
            template = template + ".SELINT2_07.03.x";
        }

        params =
            new Object[]
                        {
                            this.gprsSettings.getAPN()
                        };
        out = new ByteArrayOutputStream();

        TemplateUtil.writeTemplate(out, template, params);
        // The chat script goes to chatScript, the same path passed to the options template, and
        // its only argument is the APN.
        LazyIOUtil.writeIfNecessary(new File(chatScript), out.toByteArray());

        // With tcpdump enabled, the ip-up and ip-down hooks are rendered from templates and made
        // executable only when writeIfNecessary returns true; with it disabled both hooks are
        // deleted, and absent files are ignored.
        if (ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.gprs.tcpdump", "false")))
        {
            template = this.configuration.getProperty("network.gsm.gprs.tcpdump.ip-up.template", "/ppp/ip-up.template");
            out = new ByteArrayOutputStream();
            TemplateUtil.writeTemplate(out, template, null);
            File writeFile = new File("/etc/ppp/ip-up");
            if (LazyIOUtil.writeIfNecessary(writeFile, out.toByteArray()))
            {
                FilePermissionUtil fileUtil = new FilePermissionUtil(writeFile);
                fileUtil.setExecutable(true);
            }

            template = this.configuration.getProperty("network.gsm.gprs.tcpdump.ip-down.template", "/ppp/ip-down.template");
            out = new ByteArrayOutputStream();
            TemplateUtil.writeTemplate(out, template, null);
            writeFile = new File("/etc/ppp/ip-down");
            if (LazyIOUtil.writeIfNecessary(writeFile, out.toByteArray()))
            {
                FilePermissionUtil fileUtil = new FilePermissionUtil(writeFile);
                fileUtil.setExecutable(true);
            }
        }
        else
        {
            FileUtils.deleteQuietly(new File("/etc/ppp/ip-up"));
            FileUtils.deleteQuietly(new File("/etc/ppp/ip-down"));
        }

        log.trace("configurePPP() done");
    }

    /**
     * A non-blank configured APN builds the settings straight from configuration, including
     * nameservers from network.gsm.gprs.dns; otherwise the factory looks them up by IMSI and may
     * throw NoGPRSSettingsFoundException.
     */
    protected GPRSSettings getGPRSSettings(String imsi)
        throws NoGPRSSettingsFoundException
    {
        String apn = this.configuration.getProperty("network.gsm.gprs.apn");

        if ((apn != null) && !apn.trim().equals(""))
        {
            // use configured apn, username and password
            //
            GPRSSettings settings = new GPRSSettings();

            settings.setAPN(apn);
            settings.setUsername(configuration.getProperty("network.gsm.gprs.username"));
            settings.setPassword(configuration.getProperty("network.gsm.gprs.password"));
            String[] nameserverEntries = ConfigParserUtil.getStringArray(this.configuration, "network.gsm.gprs.dns");
            settings.setNameservers(DNSResolverUtil.convert(nameserverEntries));
            return settings;
        }

        // lookup APN by the IMSI of the SIM card
        //
        return this.gprsSettingsFactory.getGPRSSettings(imsi);
    }

    /**
     * Default pid file path from the device name: device ppp0 gives /var/run/ppp0.pid.
     */
    protected String getPPPDPidFile()
    {
        return new StringBuffer().append("/var/run/").append(this.getDevice()).append(".pid").toString();
    }

    /**
     * @return PID of pppd
     * @throws IOException
     */
    protected int getPPPDpid()
        throws IOException
    {
        log.trace("getPPPDpid()");
        // Reads the pid file and parses its trimmed content; non-numeric content yields -1, while
        // a missing file surfaces as FileNotFoundException, which isPPPDrunning treats as not
        // running.
        String pidFile = configuration.getProperty(PPPD_PID_FILE_KEY, getPPPDPidFile());

        try
        {
            return Integer.parseInt(FileUtils.readFileToString(new File(pidFile)).trim());
        }
        catch (NumberFormatException ex)
        {
            log.error("getPPPDpid() runs into", ex);
            return -1;
        }
    }

    /**
     * Example: 17 passes, 5 fails as below 8, and 99 fails as no network.
     */
    protected boolean isCSQsufficient(int csq)
    {
        return (csq >= MIN_CSQ) && (csq != CSQ_NO_NETWORK);
    }

    /**
     * Signal is checked before registration; because of &&, a weak signal returns false without
     * evaluating the registration code, so nothing is reported or thrown for it.
     */
    protected boolean isGSMStatusSufficient(int csq, int registration)
        throws IOException
    {
        return isCSQsufficient(csq) && isGSMregistrationSufficient(registration);
    }

    /**
     * Maps the CREG status: 1, and 5 when roaming is allowed, return true; 2 returns false so the
     * caller keeps polling; 0, 3, 4, disallowed roaming and any other value report a SIM problem
     * and throw GSMNetworkException.
     */
    protected boolean isGSMregistrationSufficient(int registration)
        throws IOException
    {
        switch (registration)
        {
            case 0: // not registered, not searching
            case 3: // registration denied
            case 4: // unknown
                reportSIMproblem(new StringBuffer().append("n:CREG:").append(registration).toString());
                throw new GSMNetworkException(registration);

            case 1: // registered, home network
                break;

            case 2: // not registered, searching
                return false;

            case 5: // registered, roaming
                if (!roamingAllowed)
                {
                    reportSIMproblem(new StringBuffer().append("n:roam:CREG:").append(registration).toString());
                    throw new GSMNetworkException("roamingNotAllowed", registration);
                }
                break;

            default:
                reportSIMproblem(new StringBuffer().append("n:CREG:").append(registration).toString());
                throw new GSMNetworkException("unkown", registration);
        }

        return true;
    }

    /**
     * Reads gsm.SWVersion from infos: 07.03.x matches; 10.00.x matches only above 10.00.052 by
     * string comparison, so 10.00.053 matches while 10.00.052 and 10.00.051 do not; any other
     * version, or a missing one, gives false.
     */
    protected boolean isModemFirmware07_03_Or_10_00_53()
    {
        try
        {
            String version = (String)infos.get("gsm.SWVersion");

            if (version.startsWith("07.03."))
            {
                return true;
            }

            if (version.startsWith("10.00."))
            {
                // 10.00.052 and older are excluded
                if (version.startsWith("10.00.052") || (version.compareTo("10.00.052") < 0))
                {
                    return false;
                }

                return true;
            }

            return false;
        }
        catch (Exception ex)
        {
            log.error("isModemFirmware07_03()", ex);

            return false;
        }
    }

    /**
     * @param dev net device
     * @return true when the interface is connected
     * @throws IOException on error
     */
    protected boolean isNetDevConnected(String dev)
        throws IOException
    {
        // Runs ifconfig for the device and treats exit code 0 as connected; any failure, including
        // an interrupt during waitFor, is rethrown as IOException, and the process is destroyed in
        // every case.
        Process process = null;

        try
        {
            process = execService.execute(new String[]
                        { "ifconfig", dev });

            int exitCode = process.waitFor();
            boolean result = exitCode == 0;

            if (log.isTraceEnabled())
            {
                log.trace("isNetDevConnected() " + dev + ": " + result);
            }

            return result == true;
        }
        catch (Exception ex)
        {
            log.error("isNetDevConnected() runs into", ex);
            throw new IOException("can't test " + dev + " interface");
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    /**
     * @return true when main ppp process is running
     * @throws IOException
     */
    protected boolean isPPPDrunning()
        throws IOException
    {
        // Running means a non-negative pid from the pid file whose process the inherited
        // isProcessRunning confirms as pppd; a missing pid file or -1 means not running.
        int pid;
        try
        {
            pid = getPPPDpid();
            if (pid < 0)
            {
                return false;
            }

        }
        catch (FileNotFoundException ex)
        {
            log.trace("isPPPDrunning() pppd PID file not found");

            return false;
        }

        return this.isProcessRunning(pid, PPPD);
    }

    /**
     * @param modemPortName
     * @throws IOException
     */
    protected void modemSwitchToCommandMode(String modemPortName)
        throws IOException
    {
        // Returns at once when the port already answers AT. Otherwise runs the escape chat; exit
        // code 0 or anything above 3 is followed by one more AT probe, which must succeed. Codes 1
        // to 3, or a modem still silent after the escape, throw IOException.
        if (isModemResponding(modemPortName))
        {
            return;
        }

        // switch from data mode to command mode
        ChatResponse response =
            chat(modemPortName,
                "linuxIO.chat.switchToCommandModeTemplate",
                "/chat/switchToCommandMode.chat",
                "switchToCommandMode.chat", null);

        if ((response.exitCode == 0) || (response.exitCode > 3))
        {
            response = chatUtil.chat(modemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");

            if (response.exitCode == 0)
            {
                log.trace("switched from data to command mode");

                return;
            }
        }

        log.warn("switch from data mode was not successful!");

        throw new IOException("cannot switch into command mode");
    }

    /**
     * @param response
     * @return selected gsm band
     */
    protected int parseGSMBandResponse(String response)
    {
        // Example: "#BND: 3" is trimmed, loses its prefix and yields 3; a null response becomes
        // empty and then fails parsing with NumberFormatException.
        response = StringUtils.trimToEmpty(response);
        String bndResult = StringUtils.removeStart(response, "#BND:").trim();

        return Integer.parseInt(bndResult);
    }

    /**
     * Configure module with PIN.
     * 
     * @param modemPortName
     * @throws IOException on error
     */
    protected void setSimPin(String modemPortName)
        throws IOException
    {
        log.trace("setSimPin()");

        // Requires a configured physical port even when the chat goes through the virtual one; an
        // empty or missing name throws IllegalArgumentException.
        if ((physicalPortName == null) || physicalPortName.trim().equals(""))
        {
            throw new IllegalArgumentException("parameter device cannot be null or empty");
        }

        Object[] params =
            new Object[]
                        {
                            null
                        };

        // A blank PIN becomes an empty string for the template, while a missing PIN stays null;
        // how each renders is up to the template.
        if ((pin != null) && pin.trim().equals(""))
        {
            params[0] = "";
        }
        else
        {
            params[0] = pin;
        }

        ChatResponse response =
            chat(modemPortName, "network.gsm.gprs.setPINTmpl", "/ppp/setPIN.template", "setSimPIN.chat", params);

        // Exit codes 0 and 7 both return normally, so a code 7 SIM error is not raised here; 3
        // means no modem, 6 reports and raises a PUK lock, 8 raises SIMErrorException, which
        // connect retries; anything else is a plain IOException.
        switch (response.exitCode)
        {
            case 0: // SIM IN
            case 7: // SIM error
                return;

            case 3: // ModemNotFoundException
                throw new ModemNotFoundException("ModemNFEx:exitCode:3");

            case 6: // SIM PUK
                reportSIMproblem("n:SIM PUK");
                throw new SIMPUKException(response.err);

            case 8: // SIMErrorException
                throw new SIMErrorException(response.err);

            default:
                throw new IOException("problem during setPin exitCode: "
                    + response.exitCode);
        }
    }

    /**
     * Ensure CMUX is running.
     * 
     * @throws IOException run into error
     */
    protected void startCMUX()
        throws IOException
    {
        // Ensures the multiplexer is up. If the virtual port already answers, only debugging and
        // monitoring are started. Otherwise the physical port must answer, the kernel module is
        // loaded, the service is created and started, and after 3000 ms the virtual port must
        // answer; each failed probe throws IOException.
        if (!cmuxEnabled)
        {
            return;
        }

        ChatResponse response = chatUtil.chat(virtuaModemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");

        if (response.exitCode == 0)
        {
            log.trace("startCMUX() already running");

            startGSMDebugging();

            GSMMonitoringTimerTask.startGSMMonitoring(configuration);
            return;
        }

        response = chatUtil.chat(physicalPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");

        if (response.exitCode != 0)
        {
            throw new IOException("CMUX: modem not responding (phyiscal port)");
        }

        // first launch
        // load kernel module
        execService.executeBlocking(new String[]
                    { "modprobe", "telit-mux" });

        // start CMUX
        MinitUtil minit = new MinitUtil();
        minit.create(this.cmuxService);

        MSVC.start(cmuxService);
        // wait for the virtual ports
        try
        {
            // Gives the service time to create the virtual ports before the probe; an interrupt
            // only shortens the wait and is logged.
            Thread.sleep(3000);
        }
        catch (InterruptedException ex)
        {
            log.error("runs into", ex);
        }

        response = chatUtil.chat(virtuaModemPortName, DEFAULT_CHAT_TIMEOUT, "AT OK");
        if (response.exitCode != 0)
        {
            log.error("exitCode:" + response.exitCode);
            log.error(response.err);
            log.error(response.std);
            throw new IOException("CMUX: modem not responding (virtual port)");
        }

        startGSMDebugging();
        GSMMonitoringTimerTask.startGSMMonitoring(configuration);
    }

    protected void stopCMUX()
        throws IOException
    {
        // Tears down in reverse order of startCMUX: monitoring first, then the debug link, then
        // the multiplexer service, whose stop errors are ignored.
        if (!cmuxEnabled)
        {
            return;
        }

        log.debug("stopCMUX()");
        GSMMonitoringTimerTask.stopGSMMonitoring(configuration);
        stopGSMDebuging();
        MSVC.stopQuietly(cmuxService);
    }

    protected void stopPPPD()
        throws IOException
    {
        log.trace("stopPPPD()");

        // Escalates: SIGHUP to every pppd, a 1000 ms wait, then SIGKILL and another 1000 ms if one
        // still runs. If the ppp device is still up or pppd still runs afterwards, power
        // management reboots the device.
        if (!isPPPDrunning())
        {
            log.trace("stopPPPD() no pppd running");

            // pppd already stopped
            return;
        }

        // stop link
        try
        {
            execService.executeBlocking(new String[]
                        { "killall", "-SIGHUP", PPPD });

            log.trace("done");
        }
        catch (Exception ex)
        {
            log.error("disconnectGPRS() runs into", ex);
            throw new IOException("cannot disconnect GPRS connection "
                + ex.getMessage());
        }

        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException ex)
        {
            log.error("disconnectGPRS() runs during wait for pppd into", ex);
        }

        if (this.isPPPDrunning())
        {
            try
            {
                execService.executeBlocking(new String[]
                            { "killall", "-KILL", PPPD });

                log.trace("done");
            }
            catch (Exception ex)
            {
                log.error("disconnectGPRS() runs into", ex);
                throw new IOException("cannot disconnect GPRS connection "
                    + ex.getMessage());
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                log.error("disconnectGPRS() runs during wait (2) for pppd into", ex);
            }
        }

        // test if the kill -KILL was successful
        if (isPPPconnected() || this.isPPPDrunning())
        {
            log.fatal("disconnectGPRS() cannot kill pppd. Save events and restart.");
            powerManagement.reboot();
        }

        log.trace("stopPPPD() - done");
    }

    /**
     * @param modemPortName
     */
    protected void switchGSMBand(String modemPortName)
    {
        // Acts only when a band is configured and it is not automatic. Reads the active band with
        // AT#BND? and sets the configured one only when they differ; read or set failures are
        // logged and the method returns without throwing them.
        if (!this.isBandConfigurationSet() || (GSM_BAND_AUTO == this.getConfiguredBand()))
        {
            return;
        }
        // verify active gsm band
        int currentBand;
        ChatResponse response = null;
        try
        {
            response = chatUtil.chat(modemPortName, 10, "AT#BND? OK");

            if (response.exitCode != 0)
            {
                log.error("switchGSMBand can't get current band");
                return;
            }

            currentBand = parseGSMBandResponse(ChatUtil.parseChatResult("AT#BND?", response.err));
        }
        catch (Exception ex)
        {
            if (response != null)
            {
                log.error("can't get current gsm band " + response.err, ex);
            }
            else
            {
                log.error("can't get current gsm band ", ex);
            }

            return;
        }

        if (currentBand != this.getConfiguredBand())
        {
            try
            {
                response = chatUtil.chat(modemPortName, 10, "AT#BND=" + this.getConfiguredBand() + " OK");

                if (response.exitCode != 0)
                {
                    log.error("switchGSMBand can't set configured band");
                }

                return;
            }
            catch (IOException ex)
            {
                log.error("can't get current gsm band", ex);

                return;
            }
        }

    }

    /**
     * @param infos
     */
    protected void updateBlackboard(Map infos)
    {
        // Copies every infos entry onto the blackboard, adding new keys and overwriting existing
        // ones.
        BlackboardUtil.getBlackboard().putAll(infos);
    }

    protected void writePPPsecrets(String user, String pass)
        throws IOException
    {
        // One secrets line for any server and any address: user u and password p give "u" * "p" *
        // followed by a newline. The same line goes to chap-secrets and pap-secrets unless the
        // chap or pap switch is false, each written file is set to owner read/write, and write
        // errors are logged rather than thrown.
        String secrets = MessageFormat.format("\"{0}\" * \"{1}\" *\n", user, pass);

        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.chap", "true")))
        {
            try
            {
                File file = new File("/etc/ppp/chap-secrets");

                LazyIOUtil.writeIfNecessary(file, secrets.getBytes());
                FilePermissionUtil permissionUtil = new FilePermissionUtil(file);
                permissionUtil.setOwnerReadWriteAccess();
            }
            catch (IOException ex)
            {
                log.error("writePPPsecrets() runs into", ex);
            }
        }

        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.pap", "true")))
        {
            try
            {
                File file = new File("/etc/ppp/pap-secrets");

                LazyIOUtil.writeIfNecessary(file, secrets.getBytes());

                FilePermissionUtil permissionUtil = new FilePermissionUtil(file);
                permissionUtil.setOwnerReadWriteAccess();
            }
            catch (IOException ex)
            {
                log.error("writePPPsecrets() runs into", ex);
            }
        }
    }

    /**
     * Start pppd.
     * 
     * @throws IOException on error
     */
    void startPPPD()
        throws IOException
    {
        // Starts pppd for the configured peer, waits 2700 ms, then checks up to five times, 500 ms
        // apart, for a running pppd and up to five times, 300 ms apart, for the ppp device. Either
        // timeout throws IOException, the first also counted in the health report; a start failure
        // is rethrown as IOException.
        String peer = this.configuration.getProperty("network.gsm.gprs.peer", "seldelia.gprs");
        int tryCounter;
        boolean isPPPconnected;
        boolean isPPPDrunning;
        try
        {
            // start link
            log.trace("try to start PPP...");
            execService.executeBlocking(new String[]
                        { "pppd", "call", peer });

            log.trace("done");
            tryCounter = 0;
            isPPPconnected = false;
            isPPPDrunning = false;
        }
        catch (Exception ex)
        {
            log.error("connectGPRS() runs during start pppd into", ex);
            throw new IOException("cannot setup GPRS connection " + ex.getMessage());
        }

        try
        {
            Thread.sleep(2700);
        }
        catch (InterruptedException ex)
        {
            log.error("connectGPRS() runs during wait for pppd into", ex);
        }

        // wait for pppd start
        do
        {
            isPPPDrunning = this.isPPPDrunning();

            if (!isPPPDrunning)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex)
                {
                    log.error("connectGPRS() runs during wait (2) for pppd into", ex);
                }

                tryCounter++;
            }
        }
        while (!isPPPDrunning && (tryCounter < 5));

        if (!isPPPDrunning)
        {
            HealthReportUtil.increaseCounter("healthreport.gprs.pppd.timeout", 1); 
            throw new IOException("pppd timeout");
        }

        tryCounter = 0;

        // wait for ppp0 start
        do
        {
            isPPPconnected = this.isPPPconnected();

            if (!isPPPconnected)
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException ex)
                {
                    log.error("connectGPRS() runs during wait (3) for pppd into", ex);
                }

                tryCounter++;
            }
        }
        while (!isPPPconnected && (tryCounter < 5));

        if (!isPPPconnected)
        {
            throw new IOException("ppp device timeout");
        }
    }

    /**
     * SELINT from infos as stored by getSNs; a missing or wrongly typed value logs an error and
     * counts as 1.
     */
    private int getSELINT()
    {
        int val;

        try
        {
            Integer i = (Integer)this.infos.get("gsm.SELINT");
            val = i.intValue();
        }
        catch (Exception ex)
        {
            log.error("getSELINT()", ex);
            val = 1;
        }

        return val;
    }

    /**
     * Look for PtP issue.
     * 
     * @param config the interface configuration
     */
    private void reportPtPIssue(IFConfigUtil.IConfig config)
    {
        // A missing address or peer is only logged. An identical local and peer address fires a
        // GPRS_PTP_IP_ERROR event with both values, and setDefaultRoute still sets the route.
        if ((config.getAddress() == null) || (config.getPtp() == null))
        {
            log.error(new StringBuffer().append("Address null")
                .append(config.getAddress())
                .append("  ")
                .append(config.getPtp())
                .toString());

            return;
        }

        if (config.getAddress()
            .getHostAddress()
            .equals(config.getPtp().getHostAddress()))
        {
            this.fireCommunicationInformation(new StringBuffer().append("GPRS_PTP_IP_ERROR ptp:")
                .append(config.getPtp().getHostAddress())
                .append("  ip:")
                .append(config.getAddress().getHostAddress())
                .toString());
        }
    }

    /**
     * Replaces any running debug link with a new one bridging /dev/ttyMUX3 to the configured TCP
     * host and port for type "tcp", or to /dev/ttyS1 for any other type, then sleeps
     * gsmDebuggingSleepTime milliseconds when it is positive. Errors are only logged.
     */
    private void startGSMDebugging()
    {
        if (!this.gsmDebuggingEnabled)
        {
            return;
        }

        try
        {
            // Stopped first so a repeated startCMUX call does not leave an older link running
            // beside the new one.
            this.stopGSMDebuging();

            if ("tcp".equals(this.gsmDebuggingType))
            {
                debuggingSerialLink = new Serial2TCPLink("/dev/ttyMUX3", this.gsmDebuggingTCPhost, gsmDebuggingTCPport);
            }
            else
                // "serial"
            {
                debuggingSerialLink = new Serial2SerialLink("/dev/ttyS1", "/dev/ttyMUX3");
            }

            Serial2SerialLink.start(debuggingSerialLink);

            if (this.gsmDebuggingSleepTime > 0)
            {
                Thread.sleep(this.gsmDebuggingSleepTime);
            }
        }
        catch (Exception ex)
        {
            log.error("startGSMDebugging() runs into", ex);
        }
    }

    /**
     * Stops the current debug link and forgets it; skipped when debugging is off or no link
     * exists, so a second call does nothing.
     */
    private void stopGSMDebuging()
    {
        if (!this.gsmDebuggingEnabled || (debuggingSerialLink == null))
        {
            return;
        }

        try
        {
            Serial2SerialLink.stop(debuggingSerialLink);
            debuggingSerialLink = null;
        }
        catch (Exception ex)
        {
            log.error("startGSMDebugging() runs into", ex);
        }
    }

    /**
     * Reads the shutdown flag from the blackboard; a missing flag or any lookup error counts as
     * not executed, so the modem would be switched off again.
     */
    protected boolean isGSMProblemShutdownAlreadyExecuted()
    {
        boolean shutdownExecuted = false;

        try
        {
            Boolean flag = (Boolean)BlackboardUtil.getBlackboard().get(GSM_PROBLEM_MODEM_RESTART_EXECUTED);
            if (flag != null)
            {
                shutdownExecuted = flag;
            }

        }
        catch (Exception ex)
        {

        }

        return shutdownExecuted;
    }
}
