package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.util.Map;
import java.util.Properties;

/**
 * Interface that describes the control for the <code>CommunicationManager</code>.
 */
public interface CommunicationManagerControl {


    /**
     * Adds a <code>InfomanCommunciationListenerInterface</code>
     * @param listener listener to add
     */
    public void addInfomanCommunicationListener(InfomanCommunicationListener listener);

    /**
     * Executes a workaround.
     * @param worker runnable worker
     */
    public void executeWorkaround(ChannelWorkaround worker);

    /**
     * Executes a workaround and waits using the specified <code>worker</code> and cancels a running and/or
     * waiting workaround.
     * @param worker runnable worker
     */
    public void executeWorkaroundBlocking(ChannelWorkaround worker);

    /**
     * Removes a <code>InfomanCommunciationListenerInterface</code>
     * @param listener listener to remove
     */
    public void removeInfomanCommunicationListener(InfomanCommunicationListener listener);

    /**
     * Configures the manager.
     * @param config configuration which is for the channels
     */
    public void configure(Properties config);

    /**
     * Reads out last commuication loop time as <code>System.currentTimeMillis()</code>
     * @return last communication loop time
     * @see System#currentTimeMillis()
     */
    public long getLastTestLoopTime();

    /**
     * @param name channel name
     * @return communication channel
     */
    public CommunicationChannel getChannel(String name);

    /**
     * Returns the active channel.
     * @return active channel or <code>null</code> if no active channel at least one channel
     * has to be configured.
     */
    public CommunicationChannel getActiveChannel();

    /**
     * Gets a communication manager sender, which is used by the listeners.
     * @return communication manager sender way back to the communication manager
     */
    public CommunicationManagerSender getSender();

    /**
     * Starts the manager.
     */
    public void start();

    /**
     * Stops the manager. Closes the connections disconnects.
     */
    public void stop();

    /**
     * Stops the manager. Closes the connections disconnects. Workaround if they are existing
     * are canceled and not executed!
     * @param options map with extra settings
     */
    public void stop(Map options);
    
    /**
     * The manager puts the communication manager and channels in a wake up state defined with a 
     * standby of a client. It's an event thrown by the system to allow services to make some work when
     * the station wakes up from a standby to avoid too much errors detection because of an invalid communication
     * state. It should used for cleanup or fixing some work.
     */
    public void wakeupAfterStandby();


}
