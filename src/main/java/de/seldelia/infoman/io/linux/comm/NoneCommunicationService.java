package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunication;
import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Null implementation of the infoman communication.
 */
public class NoneCommunicationService implements InfomanCommunication {

    //~ Methods ----------------------------------------------------------------

    /**
     * Adds a new InfomanCommunicationListener.
     *
     * @param  l infoman communication listener
     */
    public void addInfomanCommunicationListener(
            final InfomanCommunicationListener l) {
    }

    /**
     * Configuration of the communication interface . The given parameter map
     * containts all necessary informations to configure and connect the
     * activated communication interface. If the configuration was successfull
     * can be polled with the ask method <code>isConfigured</code>.
     *
     * @param  config map with all informations to configure the communication
     *                interface
     *
     * @throws Exception if an error occurs during configuration
     *
     * @see    #isConfigured
     */
    public void configureConnection(final Map config) throws Exception {
    }

    /**
     * Connects the activated communication interface. If the connection was
     * successfull can be asked with the method <code>isConnected</code>.
     *
     * @throws IOException if an error occurs during connecting
     *
     * @see    #isConnected
     */
    public void connect() throws IOException {
    }

    /**
     * Disconnects the comunication interface. If the disconnected was
     * successfull can be asked with the method <code>isConnected</code>.
     *
     * @throws IOException if an error occurs during connecting
     *
     * @see    #isConnected
     */
    public void disconnect() throws IOException {
    }

    /**
     * Returns the informations about the communication interface.
     *
     * @return information of communication properties, always empty
     */
    public Map getInfos() {
        return new HashMap();
    }

    /**
     * Returns the communication type of this implementation.
     *
     * @return always <code>none</code>
     */
    public String getType() {
        return "none";
    }

    /**
     * Initialisiation of the service . The given parameter contains all of
     * necessary informations for the instance.
     *
     * @param  properties properties configuration
     *
     * @throws Exception if an error occurs during <code>initialisation</code>
     */
    public void initService(final Properties properties) throws Exception {
    }

    /**
     * Returns the status of a configuration.
     *
     * @return always <code>true</code>
     *
     * @see    #configureConnection
     */
    public boolean isConfigured() {
        return true;
    }

    /**
     * Returns the status of a connection.
     *
     * @return always <code>true</code>
     *
     * @throws IOException if an error occurs during geting connected status
     */
    public boolean isConnected() throws IOException {
        return true;
    }

    /**
     * Removes the given InfomanCommunicationListener.
     *
     * @param l the infoman communication listener
     */
    public void removeInfomanCommunicationListener(
            final InfomanCommunicationListener l) {
    }

    /**
     * Reports a communication error; does nothing here.
     *
     * @param ex the communication exception
     */
    public void reportCommunicationError(final Throwable ex) {
    }

    /**
     * Reports a successful data transmission; does nothing here.
     */
    public void reportSuccesfulTransmission() {
    }
}
