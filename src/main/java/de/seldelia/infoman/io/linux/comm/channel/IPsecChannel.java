/*
 * Controls an IPsec VPN link by running one configured command with different parameter lists.
 * connect runs it with the start parameters, optionally pings a host a fixed number of times,
 * schedules a repeating ping on the channel's own timer and then fires the connect event.
 * disconnect cancels that ping, runs the stop parameters, terminates pluto and deletes its run
 * directory. Whether the link is up is judged only from pluto's PID file and the matching process.
 * configure must run before connect, because every step reads the inherited configuration that
 * configure hands to init.
 */
package de.seldelia.infoman.io.linux.comm.channel;

import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.Ping;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPsecChannel extends AbstractChannel {

    static final Log log = LogFactory.getLog(IPsecChannel.class);

    /**
     * Configuration key that overrides where getPlutoPid reads pluto's PID; when it is absent,
     * DEFAULT_PLUTO_PID_FILE is used.
     */
    protected static final String PLUTO_PID_FILE_KEY = "pluto.pid.file";

    protected static final String DEFAULT_PLUTO_PID_FILE = "/var/run/pluto/pluto.pid";

    /**
     * One Timer per channel; its single background thread runs every continuous ping, so a slow
     * ping delays the next one.
     */
    private final Timer timer = new Timer();

    /**
     * Currently scheduled repeating ping, null until startContinuousPing first schedules one; it
     * is cancelled on disconnect and before a replacement is scheduled.
     */
    private TimerTask continouesPingTask;

    public IPsecChannel(final CommunicationManagerControl communicationManager) {
        super(log, communicationManager);
        this.setName("ipsec");
    }

    @Override
    public void configure(final Properties configuration) throws IOException {
        this.init(configuration);
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#connect() {@inheritDoc}
     */
    public void connect() throws IOException {
        log.trace("try to create a VPN connection");

        // 1. get the start script
        final String ipsecStartScript = configuration.getProperty("io.vpn.cmd");

        // 2. get the parameters
        final Collection params = new ArrayList();
        // io.vpn.cmd becomes element 0 of the command array and the numbered parameters follow it
        // in order.
        params.add(ipsecStartScript);
        boolean stop = false;
        int i = 0;
        // Reads param0, param1 and so on until the first missing index, so a gap ends the list:
        // with param0, param1 and param3 set, param3 is ignored and the array is [cmd, param0,
        // param1].
        while (!stop) {
            final String key = "io.vpn.cmd.start.param" + i;
            if (log.isTraceEnabled()) {
                log.trace("search param: " + key);
            }
            final String param = this.configuration.getProperty(key);
            if (param != null) {
                params.add(param);
            } else {
                stop = true;
            }
            i++;
        }
        final Object[] arr = params.toArray();
        final String[] execParams = new String[arr.length];
        System.arraycopy(arr, 0, execParams, 0, arr.length);

        // 3. do the start
        try {
            log.trace("try to start ipsec...");
            // Blocks until the start command returns; any failure is logged and rethrown as
            // IOException, so no pings run and no connect event is fired.
            execService.executeBlocking(execParams);
            log.trace("vpn done");
        } catch (final Exception ex) {
            log.error("connectVPN() runs into", ex);
            throw new IOException("cannot setup VPN connection " + ex.getMessage());
        }

        // Runs synchronously, so connect returns only after every connect ping cycle and its
        // sleeps have finished.
        this.executeConnectPing();
        this.startContinuousPing();

        try {
            // Failures while resolving the address or firing the connect event are only logged,
            // and connect still returns normally.
            this.fireConnect(this.getInetAddressQuietly("ppp0"));
        } catch (final Exception ex) {
            log.error("connect() runs into", ex);
        }

    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#disconnect() {@inheritDoc}
     */
    public void disconnect() throws IOException {

        // When pluto is not running, nothing is executed and neither disconnect event is fired.
        if (!this.isConnected()) {
            return;
        }

        this.fireBeforeDisconnect();

        // The repeating ping is stopped before the tunnel goes down, so it does not keep pinging
        // through the closing link.
        if (this.continouesPingTask != null) {
            this.continouesPingTask.cancel();
        }

        log.trace("try to stop a VPN connection");

        // 1. get the start script
        final String ipsecStartScript = configuration.getProperty("io.vpn.cmd");

        // 2. get the parameters
        final Collection params = new ArrayList();
        params.add(ipsecStartScript);
        boolean stop = false;
        int i = 0;
        // Same numbering scheme as in connect, but with the stop keys, so the same command can
        // take different start and stop arguments.
        while (!stop) {
            final String key = "io.vpn.cmd.stop.param" + i;
            if (log.isTraceEnabled()) {
                log.trace("search param: " + key);
            }
            final String param = this.configuration.getProperty(key);
            if (param != null) {
                params.add(param);
            } else {
                stop = true;
            }
            i++;
        }
        final Object[] arr = params.toArray();
        String[] execParams = new String[arr.length];
        System.arraycopy(arr, 0, execParams, 0, arr.length);

        // 3. do the stop
        try {
            log.trace("try to stop ipsec...");
            // Unlike in connect, a failing stop command is only logged, so pluto is still
            // terminated below.
            execService.executeBlocking(execParams);
            log.trace("vpn done");
        } catch (final Exception ex) {
            log.error("connectVPN() runs into", ex);
        }

        // 4. stop pluto in all cases
        execParams = new String[] { "killall", "-TERM", "pluto" };
        try {
            execService.executeBlocking(execParams);
        } catch (final IOException ex) {
            log.error("disconnectVPN() runs during term pluto into", ex);
        }

        // 5. remove the pluto run directory
        FileUtils.deleteQuietly(new File("/var/run/pluto"));

        this.fireDisconnect();
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#getStatusInformation()
     *      {@inheritDoc}
     */
    public Map getStatusInformation() {
        // No status details are gathered for this channel; callers always get an empty map.
        return MapUtils.EMPTY_MAP;
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#isConnected() {@inheritDoc}
     */
    public boolean isConnected() throws IOException {
        int pid;
        try {
            // A missing PID file means not connected, while content that is not a number throws
            // NumberFormatException to the caller.
            pid = this.getPlutoPid();
        } catch (final FileNotFoundException ex) {
            log.trace("isVPNconnected() pluto PID file not found");
            return false;
        }
        // A PID alone is not enough: the process with that id must also be checked under the name
        // pluto.
        return this.isProcessRunning(pid, "pluto");
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#isOnDemand() {@inheritDoc}
     */
    public boolean isOnDemand() {
        return true;
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#setDefaultRoute() {@inheritDoc}
     */
    public boolean setDefaultRoute() {
        // do nothing
        return true;
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#setEnableHardware(boolean)
     *      {@inheritDoc}
     */
    public void setEnableHardware(final boolean enable) {
        // do nothing
    }

    /**
     * A simple small ping to ensure the connection is OK. If parameter is not set, just disable
     * it. If error, just a log.
     */
    protected void executeConnectPing() {

        // The whole connect ping is controlled by one flag; when it is false, nothing below is
        // read.
        final boolean pingEnabled = ConfigParserUtil.parseBoolean(configuration
                .getProperty("network.ipsec.ping.connect"));
        if (!pingEnabled) {
            log.trace("connect ping disabled");
            return;
        }

        try {
            final InetAddress host = InetAddress.getByName(configuration
                    .getProperty("network.ipsec.ping.connect.host"));
            final int count = ConfigParserUtil.parseInteger(configuration
                    .getProperty("network.ipsec.ping.connect.count"));
            final int interval = ConfigParserUtil.parseInteger(configuration
                    .getProperty("network.ipsec.ping.connect.interval"));
            final int cycle = ConfigParserUtil.parseInteger(configuration
                    .getProperty("network.ipsec.ping.connect.cycle"));

            // Each cycle pings count times and then sleeps interval milliseconds: cycle 3 with
            // interval 2000 delays connect by at least 6 seconds plus the ping time.
            for (int index = 0; index < cycle; index++) {

                try {
                    // A failed ping is logged and the remaining cycles still run.
                    Ping.ping(host, count);
                } catch (final Exception ex) {
                    log.error("connectPing runs into", ex);
                }
                Thread.sleep(interval);
            }

        } catch (final Exception ex) {
            // A host that cannot be resolved, an unparsable number or an interrupted sleep ends
            // all remaining cycles here; the error is only logged.
            log.error("executeConnectPing() runs into", ex);
        }

    }

    /**
     * @return Returns the process id of pluto daemon. Usually found in /var/run/pluto
     * @throws IOException
     */
    protected int getPlutoPid() throws IOException {
        log.trace("getPlutoPid()");
        final String pidFile = configuration.getProperty(PLUTO_PID_FILE_KEY, DEFAULT_PLUTO_PID_FILE);
        // The file content is trimmed before parsing, so a PID file holding 1234 followed by a
        // newline yields 1234.
        return Integer.parseInt(FileUtils.readFileToString(new File(pidFile)).trim());
    }

    /**
     * Pings a configured host continuously at a configured interval. If disabled by config, do
     * nothing.
     */
    protected void startContinuousPing() {
        final boolean pingEnabled = ConfigParserUtil.parseBoolean(configuration
                .getProperty("network.ipsec.ping.continuous"));
        if (!pingEnabled) {
            log.trace("continuous ping disabled");
            return;
        }

        // Cancelling first keeps repeated connects from stacking several repeating pings on the
        // same timer.
        if (this.continouesPingTask != null) {
            this.continouesPingTask.cancel();
        }

        try {
            final InetAddress host = InetAddress.getByName(configuration
                    .getProperty("network.ipsec.ping.continuous.host"));
            final int count = ConfigParserUtil.parseInteger(configuration
                    .getProperty("network.ipsec.ping.continuous.count"));
            final int interval = ConfigParserUtil.parseInteger(configuration
                    .getProperty("network.ipsec.ping.continuous.interval"));

            this.continouesPingTask = new TimerTask() {

                public void run() {
                    try {
                        Ping.ping(host, count);
                    } catch (final Exception ex) {
                        log.error("connectPing runs into", ex);
                    }
                }
            };
            // The first ping runs interval milliseconds after scheduling and then repeats every
            // interval: 30000 pings 30 seconds after connect and every 30 seconds after that.
            this.timer.schedule(this.continouesPingTask, interval, interval);

        } catch (final Exception ex) {
            // The earlier task is already cancelled at this point, so a bad host or number leaves
            // no repeating ping at all.
            log.error("startContinuousPing() runs into", ex);
        }
    }

}
