/*
 * Runs an OpenVPN client as a child process and judges the tunnel by the tun0 device. connect
 * starts the configured command with its numbered parameters and waits on a reader thread over the
 * process output for at most the configured timeout. If the reader is still running when the
 * timeout ends, the process is destroyed and connect fails; otherwise the connect event is fired
 * with tun0's address. disconnect sends TERM to openvpn, waits up to a minute for its exit line,
 * escalates to KILL, and always destroys the kept process handle.
 */
package de.seldelia.infoman.io.linux.comm.channel;

import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.exec.LineReaderRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenVPNChannel extends AbstractChannel {

    private static final Log log = LogFactory.getLog(OpenVPNChannel.class);

    /**
     * 3 * 60 * 1000 = 180000 ms, so connect waits three minutes when io.vpn.timeout is missing or
     * not a number.
     */
    private static final long DEFAULT_VPN_CONNECT_TIMEOUT = 3 * 60 * 1000;

    private static final String TUN0_DEVICE = "tun0";

    protected static final String OPENVPN = "openvpn";

    /**
     * Process from the latest connect; disconnect does nothing while it is still null.
     */
    private Process process;

    public OpenVPNChannel(final CommunicationManagerControl communicationManager) {
        super(log, communicationManager);
        this.setName("OpenVPN");
    }

    @Override
    public void configure(final Properties configuration) throws IOException {
        this.init(configuration);
        // tun0 is fixed as the device name; isConnected and the connect event both use it.
        this.setDevice(TUN0_DEVICE);
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#connect() {@inheritDoc}
     */
    public void connect() throws IOException {
        log.trace("connect()");

        // 1. get the start script
        final String ipsecStartScript = configuration.getProperty("io.vpn.cmd");

        // 2. get the timeout
        long timeout = DEFAULT_VPN_CONNECT_TIMEOUT;
        try {
            // A missing property makes Long.valueOf throw NumberFormatException, so the default
            // stays; a value of 0 lets the later join wait with no limit.
            timeout = Long.valueOf(configuration.getProperty("io.vpn.timeout"));
        } catch (final NumberFormatException ex) {
            log.warn("no vpn timeout in property?", ex);
        }

        // 3. get the parameters
        final Collection params = new ArrayList();
        // io.vpn.cmd is element 0, followed by io.vpn.cmd.start.param0, param1 and so on up to the
        // first missing index.
        params.add(ipsecStartScript);
        boolean stop = false;
        int i = 0;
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

        // 4. do the start
        try {

            // execute starts the process and returns its handle instead of waiting for it to end.
            this.process = execService.execute(execParams);

            final LineReaderRunnable streamReader = new LineReaderRunnable(this.process
                    .getInputStream(), "Initialization Sequence Completed");
            final Thread readerThread = new Thread(streamReader);
            readerThread.start();

            // Waits at most timeout ms for the reader thread, which is given the output stream and
            // the text "Initialization Sequence Completed"; the thread ending in time counts as
            // success.
            readerThread.join(timeout);
            streamReader.stop();

            // A reader that is still alive means the process did not finish starting in time, so
            // it is destroyed before failing.
            if (readerThread.isAlive()) {
                log.trace("readerThread still active -> destroy");
                this.process.destroy();
                throw new IOException("Couldn't start openVPN!");
            }

        } catch (final Exception ex) {
            log.error("connect() runs into", ex);
            // The IOException thrown above is also caught here and wrapped again, giving the
            // message "cannot setup openVPN connection Couldn't start openVPN!".
            throw new IOException("cannot setup openVPN connection " + ex.getMessage());
        }

        try {
            // Failures while resolving tun0's address or firing the event are only logged, and
            // connect still returns normally.
            this.fireConnect(this.getInetAddressQuietly(TUN0_DEVICE));
        } catch (final Exception ex) {
            log.error("connect() runs into", ex);
        }

    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#disconnect() {@inheritDoc}
     */
    public void disconnect() throws IOException {

        // A channel that never started a process skips both disconnect events.
        if (this.process == null) {
            return;
        }

        this.fireBeforeDisconnect();
        log.trace("disconnect()");

        try {

            final LineReaderRunnable streamReader = new LineReaderRunnable(this.process
                    .getInputStream(), " SIGINT[hard,] received, process exiting");
            final Thread readerThread = new Thread(streamReader);
            // The reader starts before the TERM signal, so it is already reading when openvpn
            // prints its exit line.
            readerThread.start();

            execService.execute(new String[] { "killall", "-TERM", OPENVPN });

            // Gives openvpn up to 60 seconds (60000 ms) to print the exit line before escalating
            // to KILL.
            readerThread.join(60000);
            streamReader.stop();

            if (readerThread.isAlive()) {
                log.trace("readerThread still alive -> kill");
                execService.execute(new String[] { "killall", "-KILL", OPENVPN });
            }

        } catch (final Exception ex) {
            log.error("disconnect() runs into", ex);
            throw new IOException("cannot setup openVPN connection " + ex.getMessage());
        } finally {
            if (this.process != null) {
                // Runs on both success and failure, so the process handle is destroyed even when
                // the signals or the wait threw.
                this.process.destroy();
            }
        }

        // Only reached when no exception occurred, so a failed disconnect fires no disconnect
        // event.
        this.fireDisconnect();
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#getStatusInformation()
     *      {@inheritDoc}
     */
    public Map getStatusInformation() {
        return MapUtils.EMPTY_MAP;
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#isConnected() {@inheritDoc}
     */
    public boolean isConnected() throws IOException {
        log.trace("isConnected()");

        // The state comes only from the tun0 device, not from the kept process handle.
        final boolean connected = this.isNetDevConnected(TUN0_DEVICE);

        if (log.isTraceEnabled()) {
            log.trace("isConnected() returns " + connected);
        }

        return connected;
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

}
