/*
 * Turns communication debug text into scanman message events on the shared event queue.
 * communicationInformation is the only callback with an effect, and every other listener callback
 * has an empty body.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Forwards communication information as scanman messages to the event queue.
 */
public class GPRSNotificationHandler implements InfomanCommunicationListener {

    /**
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#beforeDisconnect(java.lang.String)
     */
    public void beforeDisconnect(String sourceName) {
    }

    /**
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#communicationError(java.lang.Throwable)
     */
    public void communicationError(Throwable exception) {
    }

    /**
     * The source name is ignored, and each call puts exactly one event on the queue.
     */
    public void communicationInformation(String sourceName, String debugInformation) {

        // The single debug string is wrapped in a one-element array because the event builder
        // takes an array of message lines.
        String[] debugInfoMsg = {debugInformation};
        // The first argument is passed to the builder as given.
        Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
        // Main.eventQueue is a static queue that every producer shares.
        Main.eventQueue.add(event);
    }

    /**
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#connected(java.lang.String,
     *      java.net.InetAddress)
     */
    public void connected(String sourceName, InetAddress address) {
    }

    /**
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#connectionError(java.lang.String,
     *      java.io.IOException)
     */
    public void connectionError(String sourceName, IOException exception) {
    }

    /**
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#disconnected(java.lang.String)
     */
    public void disconnected(String handlerName) {
    }

    /**
     * @see de.seldelia.infoman.io.InfomanCommunicationListener#successfulTransmission(int)
     */
    public void successfulTransmission(int numberOfEvents) {
    }
}
