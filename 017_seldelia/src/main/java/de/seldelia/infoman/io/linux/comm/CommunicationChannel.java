package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Interface that has to be implemented by each communication interface.
 */
public interface CommunicationChannel {


    /**
     * Adds a <code>InfomanCommunciationListenerInterface</code>
     * @param listener listener to add
     */
    public void addInfomanCommunicationListener(InfomanCommunicationListener listener);

    /**
     * Disconnects the interface by a workaround. Typically used for ports that support multiple
     * distinct hardware ports selected by simply enabling one disabling the another, e.g LAN
     * interfaces.
     * <br><br>
     * Device are used as this:
     * <pre>
     *      setHardwarePort(false);
     *      disconnect(false);
     *      connect();
     *      setHardwarePort(true);
     *      <em>waits some time</em>
     *      resetWorkaround();
     * </pre>
     * @throws IOException if <code>setHardwarePort(true)</code> fails
     */
    public void disconnectWorkaround() throws IOException;

    /**
     * Gets the name.
     * @return name
     */
    public String getName();

    /**
     * Removes a <code>InfomanCommunciationListenerInterface</code>
     * @param listener listener to remove
     */
    public void removeInfomanCommunicationListener(InfomanCommunicationListener listener);

    /**
     * Disconnects the interface by a workaround. Typically used for ports that support multiple
     * distinct hardware ports selected by simply enabling one disabling the another, e.g LAN
     * interfaces.
     * <br><br>
     * Device was used as this:
     * <pre>
     *      setHardwarePort(false);
     *      disconnect(false);
     *      connect();
     *      setHardwarePort(true);
     *      <em>waits some time</em>
     *      resetWorkaround();
     * </pre>
     * @throws IOException if configuring fails or <code>setHardwarePort(false)</code> or
     * <code>disconnect</code> or <code>connect</code> fails
     */
    public void resetWorkaround() throws IOException;



    /**
     * Configures the communication channel.
     * @param config configuration
     * @throws IOException if configuring fails
     */
    public void configure(Properties config) throws IOException;

    /**
     * Connects the communication channel.
     */
    public void connect() throws IOException;

    /**
     * Disconnects the communication channel. If this isn't successful it throws a {@link IOException}.
     */
    public void disconnect() throws IOException;

    /**
     * Executes a workaround.
     * @param errorSummary number of errors encountered
     * @return <code>true</code> if the workaround was successful run again if the test fails again,
     *  otherwise <code>false</code>
     */
    public boolean executeWorkaround(int errorSummary) throws IOException;

    /**
     * Gets the error count if the channel should be reconnected immediately it returns <code>&lt;=0</code>
     * value.
     * @return error count if the channel should be reconnected
     */
    public int getErrorCountBeforeReconnect();

    /**
     * Gets the error count before a workaround should be applied. If called errors &gt; error count
     * then this will be handled as a problem.
     * @return error count before a workaround should be applied
     */
    public int getErrorCountBeforeReset();

    /**
     * Gets the link quality of a connected interface.
     * @return link quality: if it returns &lt;0 it hadn't been read out. 0 means no connection.
     * Up quality gets higher up where network is one with the quality.
     * @see #getMinimalLinkQuality()
     * @throws IOException if link quality cannot be read out
     */
    public int getLinkQuality() throws IOException;

    /**
     * Gets the minimal link quality for this interface. If link quality &lt;= min link quality, then
     * this is seen as a problem.
     * @return minimal link quality for this interface.
     * @see #getLinkQuality()
     */
    public int getMinimalLinkQuality();


    /**
     * Get a communication channel status information and values.
     * @return status information. Keys are type {@link String}, values are answer specific.
     * May return <code>null</code> if not status information are provided.
     */
    public Map getStatusInformation();

    /**
     * <code>true</code> if communication is connected, otherwise <code>false</code>. This refers
     * to physically connect. If you need to test the logical connection of this channel use @{link
     * Ping} functionality.
     * @return <code>true</code> if communication is connected, otherwise <code>false</code>
     */
    public boolean isConnected() throws IOException;

    /**
     * Should this interface connected only if needed or it is allowed to keep open. On false values
     * this will only be connected if it's functionality is requested otherwise it will be disconnected
     * an state is the as this device wouldn't configured in the system.
     * @return <code>true</code> if interface can be connected only if in use, otherwise <code>false</code>
     */
    public boolean isOnDemand();

    /**
     * Sets the device as default route. This only works if the device is connected.
     * @return <code>true</code> if it has set the device route otherwise <code>false</code>
     * @throws IOException if crating or saving configuration fails
     */
    public boolean setDefaultRoute() throws IOException;

    /**
     * Sets the hardware port by a workaround value. Typically used for ports that support multiple
     * distinct hardware ports selected by simply enabling one disabling the another, e.g LAN
     * interfaces.
     * @param set if <code>true</code> the hardware port will be set otherwise cleared
     * @throws IOException if setting fails
     */
    public void setEnableHardware(boolean set) throws IOException;

    /**
     * The interface will be put in a wake up state after a standby.
     */
    public void wakeupAfterStandby();

}
