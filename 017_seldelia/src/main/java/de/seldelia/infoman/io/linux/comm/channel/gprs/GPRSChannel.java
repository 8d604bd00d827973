package de.seldelia.infoman.io.linux.comm.channel.gprs;

import de.seldelia.infoman.handler.EmergencyShutdownHandler;
import de.seldelia.infoman.impl.HealthReportUtil;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.IFConfigUtil;
import de.seldelia.infoman.io.linux.comm.channel.AbstractChannel;
import de.seldelia.infoman.io.linux.comm.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.infoman.io.linux.comm.route.RoutingUtil;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * provide the interface to the operating system and the GSM modem for the GPRS connection.
 *
 */
public class GPRSChannel extends AbstractChannel
{
    /**
     * constructor
     * intializes internal member
     */
    public GPRSChannel(final CommunicationManagerControl communicationManager)
    {
        super(log, communicationManager);

        setName("gprs");

        try
        {
            // The handler class is loaded by name at run time. If it cannot be loaded or
            // instantiated, the channel cannot be constructed at all.
            final Class clazz = Class.forName("de.seldelia.infoman.handler.EmergencyShutdownHandlerImpl");
            final Object instance = clazz.newInstance();
            this.emergencyShutdownHandler = (EmergencyShutdownHandler) instance;
            return;
        } catch (Exception ex)
        {
            log.fatal("get EmergencyShutdownHandler runs into", ex);
            throw (new IllegalStateException("EmergencyShutdownHandler not found"));
        }
    }

    /**
     * configure the component
     *
     * @param configuration the configuration properties
     *
     * @throws IOException
     */
    @Override
    public void configure(final Properties configuration) throws IOException
    {
        init(configuration);

        setDevice(configuration.getProperty("network.gsm.deviceName"));

        // chatUtil is created only on the target platform. Elsewhere it stays null, and every
        // modem exchange through it fails.
        if (PlatformUtil.isTargetPlatform()) 
            chatUtil = new ChatUtil(execService, configuration);

        gprsSettingsFactory = new GPRSSettingsFactory(configuration);

        this.portName = configuration.getProperty("network.gsm.portName");
        this.pin = configuration.getProperty("network.gsm.pin");

        /**
         * load error counters from configuration
         */
        setErrorCountBeforeReconnect(ConfigParserUtil.getInteger(configuration, "gprs.errorConnectionHandler.maxCommunicationErrorsBeforeDisconnect"));
        setErrorCountBeforeReset(ConfigParserUtil.getInteger(configuration, "gprs.errorConnectionHandler.maxCommunicationErrorsBeforeReset"));
        this.errorCounterBeforeShutdown = ConfigParserUtil.getInteger(configuration, "gprs.errorConnectionHandler.maxConnectionErrorsBeforeShutdown");

        /**
         * max on-of sequences
         */
        this.maxModemOnOffSequences = ConfigParserUtil.getInteger(configuration, "network.gsm.maxModemOnOffSequences");
    }

    /**
     * open connection
     *
     * @throws IOException
     */
    @Override
    public void connect() throws IOException
    {
        // already connected
        if (isConnected())
            return;

        // setup hardware
        setEnableHardware(true);

        // SIM errors are retried up to maxModemOnOffSequences attempts in total. With 10 attempts,
        // the 10th SIMErrorException is rethrown. Every other exception from setSimPin leaves
        // connect at once.
        boolean repeat = false;
        int simErrorCounter = 0;
        do
        {
            try
            {
                // set/check PIN
                setSimPin();
                repeat = false;
            } catch (SIMErrorException ex)
            {
                log.trace("setSimPIN() failed due to SIM card problem");
                // A limit of 0 or 1 rethrows on the first SIM error.
                if (++simErrorCounter >= this.maxModemOnOffSequences)
                    throw ex;
                repeat = true;
            }
        } while (repeat);

        // A failed band read or write is only logged, and the connect goes on with the modem's
        // current band.
        switchGSMBand();

        // A new map on every connect, so status and blackboard data never mix values from an
        // earlier modem session.
        this.infos = new HashMap();

        this.infos.putAll(getSNs());

        // get signal quality
        addFieldItensity(this.infos);

        // get specific gprs configuration
        try
        {
            // The IMSI may be null when the modem's answer was not found in the chat output. The
            // static APN path in getGPRSSettings ignores it.
            this.gprsSettings = getGPRSSettings((String) this.infos.get("gsm.IMSI"));
        } catch (NoGPRSSettingsFoundException ex)
        {
            // problem
            log.error("No GPRS configuration found", ex);

            throw (new IOException(ex));
        }

        // update blackboard
        updateBlackboard(this.infos);

        // configure ppp stack
        configurePPP();

        // record time for connection setup
        long gprsConnectDuration = System.currentTimeMillis();

        //
        // setup TCP/IP over PPP
        //
        startPPPD();

        //
        // check ip returned
        //
        InetAddress inetAddress;
        inetAddress = null;

        // Counts the address polls. The limit of 60 applies only while no address has been found.
        int tryCounter = 0;

        /**
         * short sleep
         */
        try
        {
            // Gives pppd a short head start before the first address query.
            Thread.sleep(200L);
        } catch (InterruptedException ex)
        {
        }

        // poll for an IP address
        long ipTestSleep = 300L;
        // Polls the device for an address up to 60 times. The first wait is 300 ms and every later
        // wait is 3000 ms, because ipTestSleep is never reset. That is at most 300 + 59 * 3000 =
        // 177300 ms before giving up.
        do
        {
            // get IP-address of ppp0
            try
            {
                // Any exception while reading the address ends the connect at once with an IPCP
                // timeout, without further polling.
                inetAddress = getInetAddress(getDevice());
            } catch (Exception ex)
            {
                log.error("runs into", ex);

                HealthReportUtil.increaseCounter("healthreport.gprs.ipcp.timeout", 1);
                // problems with the ppp device
                throw new IOException("pppd: IPCP timeout (no ip address)");
            }

            // no IP-address yet
            if (inetAddress == null)
            {
                // wait
                if (tryCounter == 1)
                {
                    ipTestSleep = 3000L;
                }

                try
                {
                    Thread.sleep(ipTestSleep);
                } catch (InterruptedException ex)
                {
                }

                // count retries
                tryCounter++;
            }
        } while (inetAddress == null && tryCounter < 60);

        // max retry counter reached, still no ip
        if (inetAddress == null)
        {
            // Reached only when all 60 polls returned no address.
            HealthReportUtil.increaseCounter("healthreport.gprs.ifconfig.maxRetry", 1);

            // problems with the ppp device
            throw new IOException("ppp0: wait for ip-addr: max retries reached");
        }

        // calculate connection setup time
        gprsConnectDuration = System.currentTimeMillis() - gprsConnectDuration;

        // record connect time on blackboard
        BlackboardUtil.getBlackboard().put("gsm.gprs.pppd.connectTime", Long.toString(gprsConnectDuration));

        // tell the world
        fireConnect(inetAddress);
    }

    /**
     * cut off string
     *
     * @param cutStr
     * @param str
     *
     * @return
     */
    public static String cutOff(final String cutStr, final String str)
    {
        // Returns the text after the first match of cutStr, or str unchanged when there is none.
        // For example, cutOff("#BND:", "#BND: 3") gives " 3".
        int index = str.indexOf(cutStr);

        if (index > -1)
        {
            index += cutStr.length();

            return (str.substring(index));
        }

        return (str);
    }

    /**
     * disconnect from GPRS
     *
     * @throws IOException in case of problems
     */
    public void detachGPRS() throws IOException
    {
        final ChatUtil.ChatResponse response = chat("linuxIO.chat.detachGPRSTemplate", "/chat/gprsDisconnect.chat", "gprsDisconnect.chat", null);

        if (response.exitCode == 0)
        {
            log.trace("gprs detached");
        } else
        {
            log.warn("detach was not successful!");
        }
    }

    /**
     * disconnect from the LAN
     *
     * @throws IOException
     */
    @Override
    public void disconnect() throws IOException
    {
        log.trace("disconnect()");

        // tell the world
        fireBeforeDisconnect();

        // shutdown PPPD
        stopPPPD();

        // switch back to command mode
        modemSwitchToCommandMode();

        // logoff from GPRS
        detachGPRS();

        // tell the world
        fireDisconnect();

        log.trace("disconnect() - done");
    }

    /**
     * shut down the device if too many connection errors occurred, otherwise delegate
     */
    @Override
    public boolean executeWorkaround(final int errorCounter) throws IOException
    {
        // Once the shutdown threshold is reached, an emergency shutdown is requested and the
        // parent workaround is not run.
        if (ChannelUtil.isWorkaroundNecessary(errorCounter, this.errorCounterBeforeShutdown))
        {
            HealthReportUtil.increaseCounter("healthreport.gprs.executeWorkaround.emergSHDN", 1);

            this.emergencyShutdownHandler.shutdown("ConnErr:" + errorCounter);

            return (true);
        }

        // delegate
        return (super.executeWorkaround(errorCounter));
    }

    /**
     * get the configured GSM band
     *
     * @return -1 for mode auto, or the band value
     */
    public int getConfiguredBand()
    {
        return (this.configuredBand);
    }

    /**
     * test the network connection
     *
     * @return the link quality
     */
    public int getLinkQuality() throws IOException
    {
        return (super.getLinkQuality());
    }

    /**
     * get the serial numbers and parameters from the modem
     *
     * @return serial numbers and parameters from the modem in a Map
     *
     * @throws IOException
     */
    public Map getSNs() throws IOException
    {
        log.trace("getSNs()");

        final ChatUtil.ChatResponse response = chat("network.gsm.gprs.snTmpl", "/chat/sn.chat", "sn.chat", null);

        // Any nonzero exit code fails the whole query. Individual values that are not found are
        // stored as null.
        if (response.exitCode != 0)
        {
            throw new IOException("can get modem status information");
        }

        final Map modemInfos = new HashMap();

        modemInfos.put("gsm.IMEI", parseChatResult(IMEI_CMD, response.err));
        modemInfos.put("gsm.IMSI", parseChatResult(IMSI_CMD, response.err));
        modemInfos.put("gsm.SWVersion", parseChatResult(SW_VERSION_CMD, response.err));
        modemInfos.put("gsm.ModelID", parseChatResult(MODE_IDENTIFICATION_CMD, response.err));
        modemInfos.put("gsm.Manufactor", parseChatResult(MANUFACTOR_CMD, response.err));
        // The SELINT answer must be numeric, or getSNs throws.
        modemInfos.put("gsm.SELINT", parseSELINT(parseChatResult("AT#SELINT?", response.err)));

        if (log.isTraceEnabled())
        {
            final StringBuffer buffer = new StringBuffer("getSNs()\n");

            final Iterator it = modemInfos.entrySet().iterator();
            Map.Entry entry;
            while (it.hasNext())
            {
                entry = (Map.Entry) it.next();

                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
                buffer.append("\n");
            }

            log.trace(buffer.toString());
        }

        return (modemInfos);
    }

    /**
     * get the channel status information
     *
     * @return Map containing the key/value pairs related to the connection
     */
    public Map getStatusInformation()
    {
        final Map statusInfos = new HashMap();

        InetAddress address;
        try
        {
            address = getInetAddressQuietly(getDevice());

            if (address != null)
                statusInfos.put("address", address.toString());

        } catch (IOException ex)
        {
            // On error, "address" holds the exception class and message instead of an address.
            statusInfos.put("address", new StringBuffer().append(ex.getClass().getName()).append(":").append(ex.getMessage()).toString());
        }

        // Entries from infos are added last, so any key they share with the entries above replaces
        // them.
        statusInfos.putAll(this.infos);

        return (statusInfos);
    }

    /**
     * returns true if a band configuration has been done
     *
     * @return See above.
     */
    public boolean isBandConfigurationSet()
    {
        return (this.bandConfigurationSet);
    }

    /**
     * returns true if the channel is connected
     *
     * @return true if channel is connected, otherwise false.
     *
     * @throws IOException runs into
     */
    @Override
    public boolean isConnected() throws IOException
    {
        // no gprs settings
        if (this.gprsSettings == null)
            return (false);

        // gprsSettings is set only after getSNs and the field strength check succeeded in connect.
        // Until then the channel counts as disconnected.
        return (super.isConnected());
    }

    /**
     * check if the modem  is responding
     *
     * @return true if modem is in a command mode and responding, otherwise false
     *
     * @throws IOException
     */
    public boolean isModemResponding() throws IOException
    {
        log.trace("isModemResponding()");

        final ChatUtil.ChatResponse response = this.chatUtil.chat(this.portName, 1, "AT OK");

        return (response.exitCode == 0);
    }

    /**
     * @return the onDemand
     */
    public boolean isOnDemand()
    {
        return (this.onDemand);
    }

    /**
     * check the state of the TCP/IP over PPP
     *
     * @return true if the TCP/IP over PPP is connected, otherwise false
     *
     * @throws IOException so sorry...
     */
    public boolean isPPPconnected() throws IOException
    {
        return (isNetDevConnected(getDevice()));
    }

    /**
     * trying to switch the modem into command mode
     * IOException if switch from data mode was not successful or the switch command was rejected
     *
     * @throws IOException
     */
    public void modemSwitchToCommandMode() throws IOException
    {
        // A modem that already answers "AT OK" is left as it is.
        if (isModemResponding())
            return;

        // execute chat
        ChatUtil.ChatResponse response = chat("linuxIO.chat.switchToCommandModeTemplate", "/chat/switchToCommandMode.chat", "switchToCommandMode.chat", null);

        /**
         * some negative response cases
         * chat: Unknown command:
         * stty: /dev/ttyUSB0: Device or resource busy
         * chat: Unknown command:
         * cat: stdin: Input/output error
         * with this case but SELINT=1 the modem works anyway
         */
        if ((response.exitCode == 0) || (response.exitCode > 3))
        {
            // Exit code 0, or a code above 3, is checked again with "AT OK". Per the note above,
            // the modem can work even when chat failed. Codes 1 to 3 fail directly.
            response = this.chatUtil.chat(this.portName, 1, "AT OK");

            /**
             * modem responding
             */
            if (response.exitCode == 0)
            {
                log.trace("switched from data to command mode");

                return;
            }
        }

        log.warn("switch from data mode was not successful!");

        throw (new IOException("cannot switch into command mode"));
    }

    /**
     * method will not execute any commands to modem or connection to upstream
     *
     * @param response chat processing result
     *
     * @return the interpreted returned values for the +CSQ command in the array
     * [0] - RSSI, [1] - BER
     */
    public int[] parseCSQResponse(String response)
    {
        response = parseChatResult(CSQ_CMD, response);

        if (response == null)
            return (null);

        // The RSSI starts right after "+CSQ: ". For "+CSQ: 15,0" this gives start 6 and comma 8,
        // so the result is [15, 0].
        final int start = response.indexOf(CSQ_START_PATTERN) + CSQ_START_PATTERN_LENGTH;

        final int mid = response.indexOf(',', start);
        boolean withoutBitErrorRate = false;

        int bitErr;

        // Without a comma the rest of the line is the RSSI and result[1] stays 0. For "+CSQ: 15"
        // the result is [15, 0].
        if (mid < 0)
        {
            withoutBitErrorRate = true;

            bitErr = response.length();
        } else
        {
            bitErr = mid;
        }

        final int[] result = new int[2];

        // Non-numeric text here or after the comma throws NumberFormatException to the caller.
        String str = response.substring(start, bitErr).trim();
        result[0] = Integer.parseInt(str);

        if (withoutBitErrorRate)
            return (result);

        final String bitErrStr = response.substring(bitErr + 1).trim();
        result[1] = Integer.parseInt(bitErrStr);

        return (result);
    }

    /**
     * AT-Command parameter will be used as reference to find the correct response within the chat output
     *
     * @param request AT-Command
     * @param chatResult the chat output
     *
     * @return the result for the AT command
     */
    public String parseChatResult(final String request, final String chatResult)
    {
        /**
         * for <modifier> values which respond with null outputs ^M^M this causes indexOf(request) match
         * to skip the response for "<modifier>? OK"
         */
        int chatConversionationStartIndex = chatResult.indexOf(request);

        if (chatConversionationStartIndex < 0)
            return (null);

        // Chat output contains the request twice, once as the text chat sends and once as the
        // modem's echo. When a second match exists it is used, so parsing starts at the modem's
        // answer.
        int secondStart = chatResult.indexOf(request, chatConversionationStartIndex + request.length());
        if (secondStart > 0)
            chatConversionationStartIndex = secondStart;

        // Skips the request, the "^M" marker and one more character. For "AT+CSQ" found at index
        // i, the answer is read from index i + 6 + 2 + 1 = i + 9.
        chatConversionationStartIndex += request.length() + LINE_BRAKE_PATTERN.length() + 1;

        // search pattern
        int chatConversationEndIndex = chatResult.indexOf(CHAT_CONVERSATION_END_PATTERN, chatConversionationStartIndex);

        // Without the "-- got it" marker, the slice ends one character before the end of the
        // output, so the last character is never part of the answer.
        if (chatConversationEndIndex < 0)
            chatConversationEndIndex = chatResult.length() - 1;

        // split the chat result into lines
        StringTokenizer tokenizer = new StringTokenizer(chatResult.substring(chatConversionationStartIndex, chatConversationEndIndex), LINE_BRAKE_PATTERN);

        // StringTokenizer treats each character of "^M" as its own delimiter, so both '^' and 'M'
        // split tokens. If that yields a single token, splitting on plain newlines is tried, and
        // it is kept only when it gives more than one token.
        if (tokenizer.countTokens() == 1)
        {
            StringTokenizer alternativTokenizer = new StringTokenizer(chatResult.substring(chatConversionationStartIndex, chatConversationEndIndex), "\n");
            if (alternativTokenizer.countTokens() > 1)
                tokenizer = alternativTokenizer;
        }

        String response;
        while (tokenizer.hasMoreTokens())
        {
            response = tokenizer.nextToken().trim();

            // Skips the modem's "OK", chat's own "timeout set to" and "expect (" lines, a lone ")"
            // and blank tokens. The first line left is the answer, and null means no such line
            // exists.
            if (response.equals("OK") || response.equals(")") || response.equals("") || LINE_BRAKE_PATTERN.equals(response) || response.startsWith(SET_TIMEOUT_PATTERN) || response.startsWith(EXPECT_PATTERN))
            {
                continue;
            }

            // got it
            return (response);
        }

        // response not found
        return (null);
    }

    /**
     * set default route for the PPP0 device
     *
     * @throws IOException runs into
     */
    public boolean setDefaultRoute() throws IOException
    {
        // get configuration for the device
        final IFConfigUtil.IConfig config = IFConfigUtil.getConfig(getDevice());

        // add default route
        final boolean result = RoutingUtil.setDefaultRoute(config.getPtp());

        /**
         * configure
         */
        if (this.gprsSettings.getNameservers() != null)
        {
            DNSResolverUtil.setNameservers(this.gprsSettings.getNameservers());
        }

        return (result);
    }

    /**
     * Power-on module and switch to command mode.
     *
     * @param enable
     *
     * @throws IOException
     */
    public void setEnableHardware(final boolean enable) throws IOException
    {
        if (log.isTraceEnabled())
        {
            log.trace(new StringBuffer().append("setEnableHardware() ").append(enable).toString());
        }

        HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.on", 1);

        // pppd is stopped before any chat with the modem, so no pppd session is running while the
        // command-mode checks use the port.
        stopPPPD();

        try
        {
            modemSwitchToCommandMode();

            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.modemSwitchToCommandModeSuccesful", 1);
        } catch (IOException ex)
        {
            log.trace("modem seems to be off");

            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.modemSwitchToCommandModeFailed", 1);
            // Powers the module on and checks for a response, for up to maxModemOnOffSequences
            // rounds. The round count is reported as a health counter.
            int modemOnOffSequenceCounter = 0;
            do
            {
                log.trace("try to enable modem");
                this.powerManagement.setModuleState("GSM", true);

                ++modemOnOffSequenceCounter;
            } while (!isModemResponding() && modemOnOffSequenceCounter < this.maxModemOnOffSequences);

            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.modemOnSeqCounter", modemOnOffSequenceCounter);

            // Reaching the round limit throws ModemNotFoundException, and nothing after it runs,
            // including a requested power-off.
            if (modemOnOffSequenceCounter >= this.maxModemOnOffSequences)
            {
                HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.maxSeqCounter", 1);

                throw (new ModemNotFoundException("can't enable modem"));
            }
        }

        // Switching off also passes through the power-on path above, so the modem is in command
        // mode before AT#SHDN is sent.
        if (enable)
        {
            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.onSuccess", 1);
            return;
        }

        try
        {
            softwareModemShutdown();

            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.shdnSuccess", 1);
        } catch (IOException ex)
        {
            log.error("Modem Software Shutdown failed", ex);

            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.shdnFailed", 1);

            // Module power is cut only when the software shutdown failed.
            this.powerManagement.setModuleState("GSM", false);

            HealthReportUtil.increaseCounter("healthreport.gprs.setEnableHardware.GSMfalse", 1);
        }

        log.trace("setEnableHardware() done");
    }

    /**
     * @param onDemand the onDemand to set
     */
    public void setOnDemand(final boolean onDemand)
    {
        this.onDemand = onDemand;
    }

    /**
     * shutdown modem by the software
     *
     * @throws IOException runs into
     */
    public void softwareModemShutdown() throws IOException
    {
        final ChatUtil.ChatResponse response = this.chatUtil.chat(this.portName, 10, "AT#SHDN OK");
        if (response.exitCode != 0)
        {
            throw (new IOException("cannot shutdown (sw) modem"));
        }

        /**
         * wait for the shutdown to complete
         */
        try
        {
            // Waits for the module to finish shutting down. An interrupt ends the wait early and
            // is only logged.
            Thread.sleep(6600L);
        } catch (InterruptedException ex)
        {
            log.error("runs into", ex);
        }
    }

    /**
     * switch the modem off
     *
     * @throws IOException
     */
    public void testModemOff() throws IOException
    {
        setEnableHardware(false);
    }

    /**
     * switch the modem on
     *
     * @throws IOException
     */
    public void testModemOn() throws IOException
    {
        setEnableHardware(true);
    }

    /**
     * add field itensity to the Map of given infos
     *
     * @param infos the Map which contains all serial numbers and parameters from the modem
     *
     * @throws IOException
     */
    protected void addFieldItensity(final Map infos) throws IOException
    {
        final int[] csq = checkFieldItensity();

        /**
         * RSSI
         */
        infos.put("gsm.CSQ", new Integer(csq[0]));

        /**
         * BER
         */
        infos.put("gsm.BitErr", new Integer(csq[1]));

        // compute the signal strength
        infos.put("gsm.signaldBm", new Integer(GSMUtil.rssi2dBm(csq[0])));
        // The signal indicator is derived from the RSSI only. The bit error rate does not affect
        // it.
        infos.put("gsm.signalInd", new Integer(GSMUtil.dBm2signalStrength(GSMUtil.rssi2dBm(csq[0]))));
    }

    /**
     * execute chat
     *
     * @param templateKey the tmpl key in the applications properties file
     * @param defaultTemplatePath the default path to the tmpl
     * @param chatFile the chat file name to use
     * @param paramsForTmpl parameters to set into the template file
     *
     * @return ChatResponse the response from the running chat
     *
     * @throws IOException so sorry...
     */
    protected ChatUtil.ChatResponse chat(final String templateKey, final String defaultTemplatePath, final String chatFile, final Object[] paramsForTmpl) throws IOException
    {
        // extract template to disk
        final String template = this.configuration.getProperty(templateKey, defaultTemplatePath);
        // Each call writes its chat script into a fresh temporary folder. The file is closed
        // before chat reads it.
        final File tempFolder = TemplateUtil.createTempFolder();

        // open file
        final File file = new File(tempFolder, chatFile);
        final OutputStream out = new FileOutputStream(file);

        // write template
        TemplateUtil.writeTemplate(out, template, paramsForTmpl);

        // close
        out.flush();
        out.close();

        // execute
        return (this.chatUtil.chat(this.portName, file));
    }

    /**
     * check the GSM field with up to 10 retries
     *
     * @return the interpreted returned values for the +CSQ command in the array
     * [0] - RSSI, [1] - BER
     *
     * @throws IOException so sorry...
     * @throws FieldItensityException signal strength not sufficient
     */
    protected int[] checkFieldItensity() throws IOException, FieldItensityException
    {
        int[] csq = null;

// try up to 10 times in case of bad signal
        int tryCounter = 0;
        while (true)
        {
// check CSQ
            final ChatUtil.ChatResponse response = chat("network.gsm.gprs.checkCSQTmpl", "/ppp/checkCSQ.chat", "checkCSQ.chat", null);

            // Only exit code 0 is parsed. Any other code fails at once with an IOException and is
            // not retried.
            switch (response.exitCode)
            {
// execution of chat was successful
                case 0:
// get returned value
                    csq = parseCSQResponse(response.err);
                    if (csq == null)
                    {
                        log.error("checkFieldItensity() no CSQ response found");

                        // With no CSQ line, RSSI 0 is used. It is below MIN_CSQ, so the reading is
                        // retried and finally ends in a FieldItensityException.
                        csq = new int[]
                        {
                            0, 0
                        };
                    } else
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(new StringBuffer().append("checkFieldItensity() CSQ: ").append(csq[0]).toString());
                        }

// wait if signal not good
                        if (!isCSQsufficient(csq[0]))
                        {
                            try
                            {
                                // The 500 ms pause applies only to parsed but weak readings. A
                                // missing CSQ line is retried without waiting.
                                Thread.sleep(CSQ_RETRY_TIMEOUT);
                            } catch (InterruptedException ex)
                            {
                            }
                        }
                    }

// max retries reached... break and return info
                    ++tryCounter;
                    // Retries while the signal is weak, for at most 10 readings. After the last
                    // reading, a value below 8 or equal to 99 throws a FieldItensityException.
                    if (!isCSQsufficient(csq[0]) && tryCounter < CSQ_MAX_TRY_COUNTER)
                    {
                        continue;
                    }

// good signal strength?
                    if (csq[0] < MIN_CSQ)
                    {
// well... not enough signal strength
                        throw new FieldItensityException("network field itensity too less.", csq[0], csq[1]);
                    }

// no network
                    if (csq[0] == CSQ_NO_NETWORK)
                    {
// well... no field at all
                        throw new FieldItensityException("no network field itensity.", csq[0], csq[1]);
                    }

// CSQ responded, returned value interpreted and signal strength sufficient
                    return (csq);

                default:
                    throw new IOException(new StringBuffer().append("problem during checkCSQ exitCode: ").append(response.exitCode).toString());
            }
        }
    }

    /**
     * configure the pppd
     *
     * @throws IOException any problem
     */
    protected void configurePPP() throws IOException
    {
        if (log.isTraceEnabled())
        {
            log.trace(new StringBuffer().append("configurePPP() ").append(this.gprsSettings).toString());
        }

        // The options file takes the modem device from the same key as portName.
        final String modemDev = this.configuration.getProperty("network.gsm.portName");

        /**
         * user wants that the module takes care about the resolver configuration
         */
        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.resolv", "true")))
        {
            /**
             * user wants that the communications lib is responsible for the dns
             */
            final String type = StringUtils.trimToEmpty(this.configuration.getProperty("network.dns.type"));
            // The nameservers are written here only when "network.dns.type" is "comm". Write
            // errors are logged and the setup goes on.
            if (type.equals("comm"))
            {
                if (this.gprsSettings.getNameservers() != null)
                {
                    // set nameservers
                    try
                    {
                        DNSResolverUtil.setNameservers(this.gprsSettings.getNameservers());
                    } catch (IOException ex)

                    {
                        log.error("configureNameservers() runs during write resolver configuration into", ex);
                    }

                }
            }
        }

        // write the secrets
        writePPPsecrets(/*user=*/this.gprsSettings.getUsername(), /*password=*/this.gprsSettings.getPassword());

        // configure options file
        String template = this.configuration.getProperty("network.gsm.gprs.optionsTmpl", "/ppp/options.template");

        // get chat script path
        final String chatScript = this.configuration.getProperty("network.gsm.gprs.chat", "/etc/ppp/chat.gprs");

        // authentication option for pppd
        String userAuth;

        // add the user option only if a username is set
        if (this.gprsSettings.getUsername() != null)
        {
            // The user option is left out entirely when no username is set.
            userAuth = new StringBuffer().append("user '").append(this.gprsSettings.getUsername()).append("'").toString();
        } else
        {
            userAuth = "";
        }

        // configure debug
        final StringBuffer pppOptions = new StringBuffer();

        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.debug", "false")))
        {
            // debug option
            try
            {
                // kill syslog
                try
                {
                    // Restarting syslogd is done before pppd runs with "debug". Failures are
                    // logged and do not stop the setup.
                    this.execService.executeBlocking(new String[]
                            {
                                "killall",
                                "-KILL",
                                "syslogd"
                            });
                } catch (Throwable ex)
                {
                }

                this.execService.executeBlocking(new String[]
                        {
                            "syslogd"
                        });
            } catch (Throwable ex)
            {
                log.error("runs during prepare pppd debug mode into", ex);
            }

            pppOptions.append("debug\n");
        } else
        {
            // commented debug option
            pppOptions.append("#debug\n");
        }

        // check for record option
        if (this.configuration.getProperty("network.gsm.gprs.record") != null)
        {
            pppOptions.append("record ");
            pppOptions.append(this.configuration.getProperty("network.gsm.gprs.record"));
            pppOptions.append('\n');
        }

        // template parameters
        final Object[] params =
        {
            chatScript, modemDev, userAuth, pppOptions
        };

        // get options file path
        final String outFile = this.configuration.getProperty("network.gsm.gprs.options", "/etc/ppp/peers/seldelia.gprs");

        // The order of params is the positional order the options template uses: chat script,
        // modem device, user option, extra options.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // write the options file
        TemplateUtil.writeTemplate(out, template, params);

        LazyIOUtil.writeIfNecessary(new File(outFile), out.toByteArray());

        // configure chat file
        template = this.configuration.getProperty("network.gsm.gprs.chatTmpl", "/ppp/chat.template");

        /**
         * GSM: SELINT check
         */
        if ((getSELINT() == 2) && (isModemFirmware07_03_Or_10_00_53()))
        {
            // SELINT 2 on affected firmware selects a variant next to the configured chat
            // template, e.g. "/ppp/chat.template.SELINT2_07.03.x". It depends on getSNs having
            // filled infos first.
            template = new StringBuffer().append(template).append(".SELINT2_07.03.x").toString();
        }

        // template parameters
        final Object[] pppcfg =
        {
            this.gprsSettings.getAPN()
        };

        out = new ByteArrayOutputStream();

        TemplateUtil.writeTemplate(out, template, pppcfg);

        LazyIOUtil.writeIfNecessary(new File(chatScript), out.toByteArray());

        log.trace("configurePPP() done");
    }

    /**
     * provide GPRS settings
     *
     * @param imsi identify subscriber for network configuration
     *
     * @return GPRSSettings
     */
    protected GPRSSettings getGPRSSettings(final String imsi) throws NoGPRSSettingsFoundException
    {
        // A configured APN replaces the IMSI-based lookup. A blank APN falls back to the factory,
        // which may throw NoGPRSSettingsFoundException.
        final String apn = this.configuration.getProperty("network.gsm.gprs.apn");

        // no apn set?
        if ((apn == null) || apn.trim().equals(""))
        {
            // get gprs settings
            return (this.gprsSettingsFactory.getGPRSSettings(imsi));
        }

        // we obtained GPRS information from static setup

        final GPRSSettings settings = new GPRSSettings();

        // user settings
        settings.setAPN(apn);
        // Username and password are taken as configured and may be null. The null check in
        // configurePPP relies on this.
        settings.setUsername(this.configuration.getProperty("network.gsm.gprs.username"));
        settings.setPassword(this.configuration.getProperty("network.gsm.gprs.password"));

        // get nameservers
        final String[] nameserverEntries = ConfigParserUtil.getStringArray(this.configuration, "network.gsm.gprs.dns");

        // set
        settings.setNameservers(DNSResolverUtil.convert(nameserverEntries));

        // done
        return (settings);
    }

    /**
     * gathers the pppd pid file on filesystem
     *
     * @return name of the related pppd pid file
     */
    protected String getPPPDPidFile()
    {
        // For device "ppp0" this gives "/var/run/ppp0.pid". It is used unless "pppd.pid.file" is
        // configured.
        return (new StringBuffer().append("/var/run/").append(getDevice()).append(".pid").toString());
    }

    /**
     * get the PID from pppd to kill it
     *
     * @return -1 if the PID file content is not a number
     *
     * @throws IOException runs into
     */
    protected int getPPPDpid() throws IOException
    {
        log.trace("getPPPDpid()");

        final String pidFile = this.configuration.getProperty("pppd.pid.file", getPPPDPidFile());

        try
        {
            // A missing PID file throws FileNotFoundException from FileUtils.readFileToString, and
            // isPPPDrunning turns it into "not running".
            return (Integer.parseInt(FileUtils.readFileToString(new File(pidFile)).trim()));
        } catch (NumberFormatException ex)
        {
            log.error("getPPPDpid() runs into", ex);
            // Content that is not a number is treated like a missing PID, and isPPPDrunning
            // reports false.
            return (-1);
        }
    }

    /**
     * returns true if the signal quality is good enough
     *
     * @param csq the signal quality
     *
     * @return true if the signal quality is good enough
     */
    protected boolean isCSQsufficient(final int csq)
    {
        // 99 is the "no network" value. It is above MIN_CSQ, so it has to be excluded on its own.
        // For example, 8 is sufficient, while 7 and 99 are not.
        return ((csq >= MIN_CSQ) && (csq != 99));
    }

    /**
     * check the state of ppp network device
     *
     * @return true if the ppp network interface exists, otherwise false
     *
     * @throws IOException so sorry...
     */
    protected boolean isNetDevConnected(final String dev) throws IOException
    {
        int exitCode;
        Process process = null;
        try
        {
            // ifconfig returns exit code 0 only when the interface exists. The process is
            // destroyed in finally, even after an error.
            process = this.execService.execute(new String[]
                    {
                        "ifconfig", dev
                    });
            exitCode = process.waitFor();

            final boolean result = (exitCode == 0);

            if (log.isTraceEnabled())
            {
                log.trace(new StringBuffer().append("isNetDevConnected() ").append(dev).append(": ").append(result).toString());
            }

            return (result);
        } catch (Exception ex)
        {
            log.error("isNetDevConnected() runs into", ex);

            // problem
            throw new IOException(new StringBuffer().append("can't test ").append(dev).append(" interface").toString());
        } finally
        {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * check pppd process running by using local pid file
     *
     * @return true if pppd is running, otherwise false
     */
    protected boolean isPPPDrunning() throws IOException
    {
        int pid;
        try
        {
            pid = getPPPDpid();

            if (pid < 0)
                return (false);

        } catch (FileNotFoundException ex)
        {
            log.trace("isPPPDrunning() pppd PID file not found");

            return (false);
        }

        return (isProcessRunning(pid, "pppd"));
    }

    /**
     * set/check the PIN number into the GSM modem
     *
     * @throws IOException any problem found
     */
    protected void setSimPin() throws IOException
    {

        log.trace("setSimPin()");

        // check device
        if ((this.portName == null) || this.portName.trim().equals(""))
            throw (new IllegalArgumentException("parameter device cannot be null or empty"));

        final Object[] params =
        {
            null
        };

        // check for empty string as PIN
        if ((this.pin != null) && this.pin.trim().equals(""))
        {
            // A PIN of only spaces is passed to the template as "". A null PIN stays null.
            params[0] = "";
        } else
        {
            params[0] = this.pin;
        }

        final ChatUtil.ChatResponse response = chat("network.gsm.gprs.setPINTmpl", "/ppp/setPIN.template", "setSimPIN.chat", params);

        // Exit codes 0 and 7 both count as success. Code 3 means no modem, 6 means PIN/PUK and 8
        // means a SIM error, which connect retries. Any other code becomes a plain IOException.
        switch (response.exitCode)
        {
            case 0:
                // pin successful set
                break;

            case 3:
                // modem not found
                throw (new ModemNotFoundException("ModemNFEx:exitCode:3"));

            case 7:
                // accepted
                break;

            case 6:
                // SIM error: PIN/PUK
                throw (new SIMPUKException());

            case 8:
                throw (new SIMErrorException());

            default:
                throw new IOException(new StringBuffer().append("problem during setPin exitCode: ").append(response.exitCode).toString());
        }
    }

    /**
     * kill the running pppd process
     *
     * @throws IOException any problem found
     */
    protected void stopPPPD() throws IOException
    {
        log.trace("stopPPPD()");

        // no pppd running
        if (!isPPPDrunning())
        {
            log.trace("stopPPPD() no pppd running");
            return;
        }

        try
        {
            // disconnect ppp
            this.execService.executeBlocking(new String[]
                    {
                        "killall",
                        "-SIGHUP",
                        "pppd"
                    });

            log.trace("done");
        } catch (Exception ex)
        {
            log.error("disconnectGPRS() runs into", ex);

            // problem
            throw (new IOException(new StringBuffer().append("cannot disconnect GPRS connection ").append(ex.getMessage()).toString()));
        }

        // wait a moment
        try
        {
            // SIGHUP lets pppd hang up on its own terms. Only if it is still running after one
            // second is it killed with SIGKILL.
            Thread.sleep(1000);
        } catch (InterruptedException ex)
        {
            log.error("disconnectGPRS() runs during wait for pppd into", ex);
        }

        // pppd still running?
        if (isPPPDrunning())
        {
            // kill anyway
            try
            {
                // disconnect ppp
                this.execService.executeBlocking(new String[]
                        {
                            "killall",
                            "-KILL",
                            "pppd"
                        });

                log.trace("done");
            } catch (Exception ex)
            {
                log.error("disconnectGPRS() runs into", ex);

                // problem
                throw (new IOException(new StringBuffer().append("cannot disconnect GPRS connection ").append(ex.getMessage()).toString()));
            }

            // wait a moment
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException ex)
            {
                log.error("disconnectGPRS() runs during wait (2) for pppd into", ex);
            }
        }

        // check
        if (isPPPconnected() || isPPPDrunning())
        {
            // A remaining ppp interface or pppd process after SIGKILL leads to a device reboot,
            // because the modem cannot be reclaimed otherwise.
            log.fatal("disconnectGPRS() cannot kill pppd. Save events and restart.");

            // force device reboot (no other choice)
            this.powerManagement.reboot();
        }

        log.trace("stopPPPD() - done");
    }

    /**
     * switch the GSM Band
     * do this if
     *  1. the band is configured
     *  2. the band is different to the current one in the modem
     */
    protected void switchGSMBand()
    {
        /**
         * nothing to do
         */
        if (!isBandConfigurationSet() || (-1 == getConfiguredBand()))
            /**
             * nothing to do
             */
            return;

        ChatUtil.ChatResponse response = null;

        // compare the configured and the current GSM band
        int currentBand;
        try
        {
            response = this.chatUtil.chat(this.portName, 10, "AT#BND? OK");

            if (response.exitCode != 0)
            {
                log.error("switchGSMBand can't get current band");
                return;
            }

            // The answer, e.g. "#BND: 3", becomes 3. A missing answer or non-numeric text lands in
            // the catch below and leaves the band unchanged.
            final String bndResult = cutOff("#BND:", parseChatResult("AT#BND?", response.err)).trim();

            // the current band
            currentBand = Integer.parseInt(bndResult);

        } catch (Exception ex)
        {
            if (response != null)
            {
                log.error(new StringBuffer().append("can't get current gsm band ").append(response.err).toString(), ex);
            } else
            {
                log.error("can't get current gsm band ", ex);
            }

            return;
        }

        // band already set, nothing todo
        if (currentBand == getConfiguredBand())
            return;

        // set the configured band
        try
        {
            response = this.chatUtil.chat(this.portName, 10, new StringBuffer().append("AT#BND=").append(getConfiguredBand()).append(" OK").toString());

            if (response.exitCode != 0)
            {
                log.error("switchGSMBand can't set configured band");

                return;
            }
        } catch (IOException ex)
        {
            log.error("can't get current gsm band", ex);

            return;
        }
    }

    /**
     * Update dynamic parameters at the blackboard
     *
     * @param infos
     */
    protected void updateBlackboard(final Map infos)
    {
        // Copies every runtime entry to the blackboard, including any null values.
        BlackboardUtil.getBlackboard().putAll(infos);
    }

    /**
     * write "chap-secrets" and / or "pap-secrets" for ppp authentication
     *
     * @param user the user-id to write into [chap-|pap-]secrets
     * @param pass the password to write into [chap-|pap-]secrets
     *
     * @throws IOException ouch... this is very bad... save your work...
     */
    protected void writePPPsecrets(final String user, final String pass) throws IOException
    {
        // One line that matches the user for any server and any IP. For user u and password p it
        // gives "u" * "p" *. MessageFormat writes a null user or password as the text "null".
        final String secrets = MessageFormat.format("\"{0}\" * \"{1}\" *\n", user, pass);

        /**
         * chap: enabled by default
         */
        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.chap", "true")))
        {
            try
            {
                // Write errors for either secrets file are only logged, so configurePPP goes on
                // without a failure.
                LazyIOUtil.writeIfNecessary(new File("/etc/ppp/chap-secrets"), secrets.getBytes());
            } catch (IOException ex)
            {
                log.error("writePPPsecrets() runs into", ex);
            }

        }
        /**
         * pap: enabled by default
         */
        if (ConfigParserUtil.parseBoolean(this.configuration.getProperty("network.gsm.gprs.pap", "true")))
        {
            try
            {
                LazyIOUtil.writeIfNecessary(new File("/etc/ppp/pap-secrets"), secrets.getBytes());
            } catch (IOException ex)
            {
                log.error("writePPPsecrets() runs into", ex);
            }

        }
    }

    /**
     * start the pppd and wait until it runs and the ppp device exists
     *
     * @throws IOException
     */
    void startPPPD() throws IOException
    {
// peer file defaults to seldelia.gprs
        final String peer = this.configuration.getProperty("network.gsm.gprs.peer", "seldelia.gprs");

        int tryCounter;
        boolean isPPPconnected;
        boolean isPPPDrunning;

        // execute pppd with the configured peer
        try
        {
            log.trace("try to start PPP...");

            this.execService.executeBlocking(new String[]
                    {
                        "pppd",
                        "call",
                        peer
                    });

            log.trace("done");

            tryCounter = 0;
            isPPPconnected = false;
            isPPPDrunning = false;
        } catch (Exception ex)
        {
            log.error("connectGPRS() runs during start pppd into", ex);

            // problem
            throw (new IOException(new StringBuffer().append("cannot setup GPRS connection ").append(ex.getMessage()).toString()));
        }

// sleep - pppd migrate into daemon status
        try
        {
            // pppd forks into the background, so the PID file is checked only after 2.7 s.
            Thread.sleep(2700L);
        } catch (InterruptedException ex)
        {
            log.error("connectGPRS() runs during wait for pppd into", ex);
        }

// check for pppd running
        do
        {
            // Up to 5 checks 500 ms apart for a running pppd, then up to 5 checks 300 ms apart for
            // the interface.
            isPPPDrunning = isPPPDrunning();
            if (!isPPPDrunning)
            {
// wait
                try
                {
                    Thread.sleep(500L);
                } catch (InterruptedException ex)
                {
                    log.error("connectGPRS() runs during wait (2) for pppd into", ex);
                }

// count number of retries
                ++tryCounter;
            }
        } while (!isPPPDrunning && tryCounter < 5);

// max retries reached, still not running
        if (!isPPPDrunning)
        {
            HealthReportUtil.increaseCounter("healthreport.gprs.pppd.timeout", 1);

            throw (new IOException("pppd timeout"));
        }

        // The counter is reset, so the interface check gets its own 5 tries.
        tryCounter = 0;

// check for ppp device existing
        do
        {
            isPPPconnected = isPPPconnected();
            if (!isPPPconnected)
            {
// wait
                try
                {
                    Thread.sleep(300L);
                } catch (InterruptedException ex)
                {
                    log.error("connectGPRS() runs during wait (3) for pppd into", ex);
                }

// count number of retries
                ++tryCounter;
            }
        } while (!isPPPconnected && tryCounter < 5);

        if (!isPPPconnected)
            throw (new IOException("ppp device timeout"));
    }

    /**
     * get the SELINT.
     *
     * @return Integer selint.
     */
    private int getSELINT()
    {
        try
        {
            // Read from infos filled by getSNs. Before that, or if the value is not an Integer,
            // SELINT 1 is assumed.
            final Integer selint = (Integer) this.infos.get("gsm.SELINT");
            return (selint.intValue());
        } catch (Exception ex)
        {
            log.error("getSELINT()", ex);
            return (1);
        }
    }

    /**
     * the problematic module 07.03.xx and 10.00.x,x > 052
     * some modules with SW version
     * [SW Version Info]
     * [Code Version] 07.03.601
     * [EXT Code Version]
     * [Config Version] 06
     * [Last Date]    20100305
     *
     * @return true if the modem firmware version is 07.03.xxx or 10.00.xxx above 10.00.052
     */
    protected boolean isModemFirmware07_03_Or_10_00_53()
    {
        try
        {
            final String version = (String) this.infos.get("gsm.SWVersion");
            // Every 07.03.x version counts as affected.
            if (version.startsWith("07.03."))
                return (true);

            // For 10.00.x the version is compared as a string, so only versions sorting above
            // "10.00.052" count. "10.00.053" and "10.00.1" count, while "10.00.052" and "10.00.05"
            // do not. A missing version ends in the catch and counts as unaffected.
            if (!version.startsWith("10.00.") || version.startsWith("10.00.052") || version.compareTo("10.00.052") < 0)
                return (false);

            return (true);
        } catch (Exception ex)
        {
            log.error("isModemFirmware07_03()", ex);
            return (false);
        }
    }

    /**
     * get the first part before : and after the command
     *
     * @param parseChatResult the string delivered from the command AT#SELINT or the chat result
     *
     * @return Integer selint
     */
    private Integer parseSELINT(String parseChatResult)
    {
// fence first part
        parseChatResult = StringUtils.replace(parseChatResult, "#SELINT:", "");
// fence blanks
        parseChatResult = parseChatResult.trim();

        // "#SELINT: 2" gives 2. Text that is not a number throws NumberFormatException, which
        // makes getSNs fail.
        return (new Integer(parseChatResult));
    }

    /**
     * name of the pppd process
     */
    protected static final String PPPD = "pppd";

    /**
     * configuration parameter for the location of the pppd pid file
     */
    protected static final String PPPD_PID_FILE_KEY = "pppd.pid.file";

    /**
     * command to read the IMSI
     */
    protected static final String IMSI_CMD = "AT+CIMI";

    /**
     * command to read the IMEI
     */
    protected static final String IMEI_CMD = "AT+CGSN";

    /**
     * the start pattern to parse the CSQ response
     */
    private static final String CSQ_START_PATTERN = "+CSQ: ";

    /**
     * the command to query the signal quality
     */
    protected static final String CSQ_CMD = "AT+CSQ";

    /**
     * length of CSQ_START_PATTERN
     */
    private static final int CSQ_START_PATTERN_LENGTH = CSQ_START_PATTERN.length();

    /**
     * minimal CSQ for a stable connection
     */
    private static final int MIN_CSQ = 8;

    /**
     * timeout in ms to wait if CSQ not sufficient
     */
    private static final long CSQ_RETRY_TIMEOUT = 500L;

    /**
     * max tries to test CSQ
     */
    private static final int CSQ_MAX_TRY_COUNTER = 10;

    /**
     * csq for "no network"
     */
    private static final int CSQ_NO_NETWORK = 99;

    /**
     * end pattern for the chat conversation
     */
    protected static final String CHAT_CONVERSATION_END_PATTERN = "-- got it";

    /**
     * line brake pattern in the chat response after
     * executing an AT command over the serial data line
     */
    protected static final String LINE_BRAKE_PATTERN = "^M";

    /**
     * time out pattern from chat for the PIN setting
     */
    protected static final String SET_TIMEOUT_PATTERN = "timeout set to";

    /**
     * expect pattern from chat, not containing modem responses
     */
    protected static final String EXPECT_PATTERN = "expect (";

    /**
     * command for the SW Version
     */
    private static final String SW_VERSION_CMD = "AT+CGMR";

    /**
     * command for the Model Identification
     */
    private static final String MODE_IDENTIFICATION_CMD = "AT+CGMM";

    /**
     * command for the Manufacturer
     */
    private static final String MANUFACTOR_CMD = "AT+GMI";

    /**
     * logging...
     */
    private static final Log log = LogFactory.getLog(GPRSChannel.class);

    /**
     * default and minimum chat timeout in seconds
     */
    private static final int DEFAULT_CHAT_TIMEOUT = 1;

    /**
     * gsm band auto
     */
    protected static final int GSM_BAND_AUTO = -1;

    /**
     * chat and helper utility
     */
    protected ChatUtil chatUtil;

    /**
     * Runtime info map
     */
    protected Map infos = new HashMap();

    /**
     * the preconfigured GPRS settings
     */
    GPRSSettings gprsSettings;

    /**
     * the defined PIN number
     */
    String pin;

    /**
     * the port name to access the GPRS modem
     */
    String portName;

    /**
     * shutdown handler
     */
    private final EmergencyShutdownHandler emergencyShutdownHandler;

    /**
     * the GPRS settings factory
     *
     * @see GPRSSettingsFactory
     */
    private GPRSSettingsFactory gprsSettingsFactory;

    /**
     * true if a GSM band has been configured
     */
    private boolean bandConfigurationSet;

    /**
     * true if the related connection will setup a connection on demand
     */
    private boolean onDemand;

    /**
     * the configured band
     */
    private int configuredBand;

    /**
     * max errors before shutdown the device
     */
    private int errorCounterBeforeShutdown;

    /**
     * max number of tries to power on the modem until it responds.
     * If all tries fail, the caller should handle the error by itself.
     */
    private int maxModemOnOffSequences = 10;
}
