package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports the state of the VPN connection to the WWT server.
 * <p>
 * When the VPN channel is connected, the address the unit got inside the VPN is sent to the server
 * as SCANMAN message of type {@link WwtEventBuilder#SCANMAN_MSG_TYPE_IP}, so that the server can
 * reach the unit through the tunnel. When the VPN channel is disconnected, a SCANMAN message of type
 * {@link WwtEventBuilder#SCANMAN_MSG_TYPE_DISCONNECT_VPN} is sent.
 * </p>
 */
public class WwtVPNConnectionHandler implements InfomanCommunicationListener {

    /** logger of the class */
    private static final Log log = LogFactory.getLog(WwtVPNConnectionHandler.class);

    /**
     * Nothing to report before the VPN is disconnected.
     *
     * @param channelName name of the VPN channel
     */
    public void beforeDisconnect(final String channelName) {
        log.trace("beforeDisconnect()");
    }

    /**
     * Logs the communication error of the VPN channel.
     *
     * @param thr the error
     */
    public void communicationError(final Throwable thr) {
        log.debug("communicationError() " + thr);
    }

    /**
     * Logs information messages of the VPN channel.
     *
     * @param channelName name of the VPN channel
     * @param message the information
     */
    public void communicationInformation(final String channelName, final String message) {
        if (log.isTraceEnabled()) {
            log.trace("communicationInformation() " + channelName + ": " + message);
        }
    }

    /**
     * Sends the VPN address of the unit to the server.
     *
     * @param channelName name of the VPN channel
     * @param address address of the unit inside the VPN
     */
    public void connected(final String channelName, final InetAddress address) {
        log.debug("connected() " + channelName + " " + address);
        final String addr = address == null ? "" : address.getHostAddress();
        queue(WwtEventBuilder.SCANMAN_MSG_TYPE_IP, new String[] {channelName, addr});
    }

    /**
     * Logs the connection error of the VPN channel.
     *
     * @param channelName name of the VPN channel
     * @param ex the error
     */
    public void connectionError(final String channelName, final IOException ex) {
        log.warn("connectionError() " + channelName, ex);
    }

    /**
     * Tells the server that the VPN connection is down.
     *
     * @param channelName name of the VPN channel
     */
    public void disconnected(final String channelName) {
        log.debug("disconnected() " + channelName);
        queue(WwtEventBuilder.SCANMAN_MSG_TYPE_DISCONNECT_VPN, new String[] {channelName});
    }

    /**
     * Nothing to report for a transmission.
     *
     * @param bytesTransmitted number of transmitted bytes
     */
    public void successfulTransmission(final int bytesTransmitted) {
    }

    /**
     * Puts a SCANMAN message into the event queue.
     *
     * @param type SCANMAN message type
     * @param message message parts
     */
    private void queue(final int type, final String[] message) {
        final Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(type, message);
        Main.eventQueue.add(event);
    }
}
