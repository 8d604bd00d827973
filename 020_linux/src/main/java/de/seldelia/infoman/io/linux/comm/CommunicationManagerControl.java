package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.util.Map;
import java.util.Properties;

public interface CommunicationManagerControl {
    
    public void addInfomanCommunicationListener(InfomanCommunicationListener l);
    
    /** Executes a non-blocking workaround on active channel */
    public abstract void executeWorkaround(ChannelWorkaround workaround);
    
    /** Executes a blocking workaround on active channel */
    public abstract void executeWorkaroundBlocking(ChannelWorkaround workaround);
    
    /** Initialize standby and waking up mode for channels. */
    public void initStandby(); 
    
    /** Initialize standby and waking up mode for channels. */
    public void initStandby(Map options); 
    
    public void removeInfomanCommunicationListener(InfomanCommunicationListener l);
    
    /* Configures this manager. */
    public void configure(Properties configuration);
    
    /** @return Channel, which is actually connected */
    public CommunicationChannel getActiveChannel();
    
    /** @return <code>CommunicationChannel</code> with name <code>channelName</code> */
    public CommunicationChannel getChannel(String channelName);
    
    /** @return Communication sender */
    public CommunicationManagerSender getSender();
    
    public void start();
    
    /**
     * Stops the channel which is actually connected.
     * @result Stops monitoring 
     */
    public abstract void stop();
    
    /**
     * Stops the channel which is actually connected.
     * @result Stops monitoring 
     */
    public abstract void stop(Map options);
    
    public void wakeupAfterStandby();
    
    public void wakeupAfterStandby(Map options);
}
