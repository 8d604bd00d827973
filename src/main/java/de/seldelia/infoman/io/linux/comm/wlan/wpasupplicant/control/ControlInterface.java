/*
 * Contract for one wpa_supplicant control socket. Fixed commands such as STATUS, MIB and BSS
 * return their replies parsed into Properties, and request sends any command text and returns the
 * raw reply. Listeners receive the events and errors that arrive asynchronously, and a per-request
 * timeout can be read and set.
 */
package de.seldelia.infoman.io.linux.comm.wlan.wpasupplicant.control;

import java.io.IOException;
import java.util.Properties;

public interface ControlInterface {

    void addListener(ControlInterfaceListener listener);
    
    /**
     * Close control interface
     * @throws IOException
     */
    void close() throws IOException;

    void disconnect() throws IOException;

    Properties getBSSscanResults(String bss) throws IOException;

    long getCtrlRequestTimeout();

    boolean isInterfaceClosed();
    
    Properties mib() throws IOException;

    void ping() throws IOException;


    void reassociate() throws IOException;

    void reconnect() throws IOException;

    void removeListener(ControlInterfaceListener listener);


    /**
     * @param command
     * @return Command response
     * @throws IOException
     */
    String request(String command) throws IOException;

    void setCtrlRequestTimeout(long ctrlRequestTimeout);

    Properties status() throws IOException;

}
