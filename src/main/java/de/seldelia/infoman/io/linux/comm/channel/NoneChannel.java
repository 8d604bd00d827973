/*
 * A channel named "none" on which every operation does nothing: it reads no configuration, connect
 * and disconnect fire no events, and it always reports itself as connected with its route set, so
 * callers can handle it like any other channel.
 */
package de.seldelia.infoman.io.linux.comm.channel;

import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NoneChannel extends AbstractChannel {

    private static final Log log = LogFactory.getLog(NoneChannel.class);

    public NoneChannel(final CommunicationManagerControl communicationManager) {
        super(log, communicationManager);
        this.setName("none");
    }

    /**
     * Unlike the other channels, it does not call init, so the given configuration is ignored.
     */
    @Override
    public void configure(final Properties configuration) {
        // do nothing
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#connect() {@inheritDoc}
     */
    public void connect() {
        // do nothing
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#disconnect() {@inheritDoc}
     */
    public void disconnect() {
        // do nothing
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
    public boolean isConnected() {
        // Always true, so callers never attempt a connect on this channel.
        return true;
    }

    /**
     * @see de.seldelia.infoman.io.linux.comm.channel.AbstractChannel#setDefaultRoute() {@inheritDoc}
     */
    public boolean setDefaultRoute() {
        // Reports success without touching any route.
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
