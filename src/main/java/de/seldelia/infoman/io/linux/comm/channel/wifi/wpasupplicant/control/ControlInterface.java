package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control;

import java.io.IOException;
import java.util.Properties;

public interface ControlInterface {
    
    /**
     * closes the connection to the wpa_supplicant.
     * A closed ControlInterface instance cannot be reopend.
     * 
     * 
     */
    public void close() throws IOException;

    /**
     * 
     * @return how long the internal underlying controll interface waits
     *         on request for response.
     */
    public long getCtrlRequestTimeout();

    /**
     * 
     * @return true when connection to WPA Supplicant interface is closed 
     * 
     */
    public boolean isInterfaceClosed();
    
    
    /**
     * 
     * register a wpa control event listener
     * 
     */
    public void addListener(ControlInterfaceListener listener);

    /**
     * 
     * Requests "DISCONNECT"
     * 
     */
    public void disconnect() throws IOException;

    /**
     * 
     * Requests "BSS {bssid}" and parses the result into Properties 
     * 
     */
    public Properties getBSSscanResults(String bss) throws IOException;


    /**
     * 
     * Requests "MIB" and parses the result into Properties 
     * 
     */
    public Properties mib() throws IOException;
    /**
     * 
     * Requests "PING"
     * 
     */
    public void ping() throws IOException;

    
    /**
     * 
     * Requests "REASSOCIATE"
     * 
     */
    public void reassociate() throws IOException;

    
    /**
     * 
     * Requests "RECONNECT"
     * 
     */
    public void reconnect() throws IOException;

    /**
     * 
     * removes the listener
     * 
     */
    public void removeListener(ControlInterfaceListener listener);

    /**
     * Sends the request command to WPA Supplicant ControlInterface and returns
     * the result string.Note that unsolicited messages are handled automatically.
     * 
     */
    public String request(String command) throws IOException;

    /**
     * sets the timeout for ctrl requests
     * 
     */
    public void setCtrlRequestTimeout(long ctrlRequestTimeout);

    /**
     * 
     * Requests "STATUS" and parses the result into Properties
     * 
     */
    public Properties status() throws IOException;


}
