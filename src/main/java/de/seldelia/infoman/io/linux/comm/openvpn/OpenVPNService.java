/*
 * Starts openvpn as an external process from a configured command plus numbered parameters, waits
 * up to a timeout on a reader of its output, and reports the tun0 address to listeners. disconnect
 * uses the process stored by connect, so connect must come first. It watches the output for the
 * exit line, sends TERM to every openvpn process, sends KILL if that line is not seen within 60
 * seconds, and destroys the process. Connection state is read from the tun0 device, not the
 * process.
 */
package de.seldelia.infoman.io.linux.comm.openvpn;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;
import de.seldelia.infoman.io.linux.exec.LineReaderRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenVPNService extends AbstractCommunicationService implements  Singleton {

	private static final Log log = LogFactory.getLog(OpenVPNService.class);

	public static final String TUN0_DEVICE = "tun0";

	protected static final String OPENVPN = "openvpn";

	// default 3 min to connect to openVPN Service
	private static final long DEFAULT_VPN_CONNECT_TIMEOUT = 1000L * 60L * 3L;
	
	private Process process;
	
	private Properties properties;
	
	public OpenVPNService() {
		super(log);
	}

	public void configureConnection(Map connectionConfiguration)  throws Exception {
		super.configureConnection(connectionConfiguration);
		
		properties = new Properties();
		properties.putAll(connectionConfiguration);
	}
	/**
	 * 
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationService#connect()
	 */
	public void connect() throws IOException {

		log.trace("connect()");
		
		String ipsecStartScript = properties.getProperty("io.vpn.cmd");
		
		long timeout = DEFAULT_VPN_CONNECT_TIMEOUT;
		
		try {
			// A missing property reaches Long.valueOf as null, which throws NumberFormatException,
			// so the three-minute default stays.
			timeout = Long.valueOf(properties.getProperty("io.vpn.timeout")).longValue();
		} catch (NumberFormatException ex) {
			log.warn("no vpn timeout in property?", ex);
		}

	
		Collection params = new ArrayList();

		params.add(ipsecStartScript);

		boolean stop = false;
		int i = 0;
		
		// Parameters are read from param0 upward and stop at the first gap: with param0, param1
		// and param3 set, param3 is never used.
		while(!stop) {
			
		   String key = "io.vpn.cmd.start.param" + i;
		   
		   if (log.isTraceEnabled())
		    log.trace("search param: " + key);
		   
		   String param = properties.getProperty(key);

		   if (param != null)
			   params.add(param); 
		   else
			   stop = true;
		   
		   i++;
		   
		}

		// The raw collection is copied into a String array because execute takes String[].
		Object[] arr = params.toArray();
		
		String[] execParams = new String[arr.length];
		System.arraycopy(arr, 0, execParams, 0, arr.length);
		
		try {
 		 process = execService.execute(execParams);
 		 
 		 // The reader is given the line openvpn prints once setup has finished.
 		 LineReaderRunnable streamReader = new LineReaderRunnable(process.getInputStream(), "Initialization Sequence Completed");
 		 
 		 Thread readerThread = new Thread(DefaultThreadGroup.getSharedInstance(), streamReader);
 		 
 		 readerThread.start();
 		 
 		 readerThread.join(timeout);
 		 
 		 streamReader.stop();
 		 
		 // A reader thread still alive after waiting the timeout in milliseconds is treated as a
		 // failed start.
		 if (readerThread.isAlive()) {
			 log.trace("readerThread still active -> destroy");
			 process.destroy();
			 throw new IOException("Couldn't start openVPN!");
		 }
 		       
		} catch (Exception ex) {
			log.error("connect() runs into", ex);
			throw new IOException("cannot setup openVPN connection " + ex.getMessage());
		}
		
		try {
			// Failure to read the tun0 address is only logged; the tunnel stays up.
			fireConnect(getInetAddress(TUN0_DEVICE));
		} catch (Exception ex) {
			log.error("connect() runs into", ex);
		}
		
	}

	/**
	 * 
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationService#disconnect()
	 */
	public void disconnect() throws IOException {

		fireBeforeDisconnect();
		
		log.trace("disconnect()");
		
		try {
			// The reader starts before the signal is sent, so the exit line can't be printed
			// before anyone reads it.
			LineReaderRunnable streamReader = new LineReaderRunnable(process.getInputStream(), " SIGINT[hard,] received, process exiting");
	 		 
	 		 Thread readerThread = new Thread(DefaultThreadGroup.getSharedInstance(), streamReader);
	 		 
	 		 readerThread.start();
			
		    execService.execute(new String[]{"killall", "-TERM", OPENVPN});

		    // TERM gets up to 60 seconds to produce the exit line before KILL is sent.
		    readerThread.join(60000L);
		    
		    streamReader.stop();
		    
			 if (readerThread.isAlive()) {
				 log.trace("readerThread still alive -> kill");
				 execService.execute(new String[]{"killall", "-KILL", OPENVPN});
			 }
			
		}  catch (Exception ex) {
			log.error("connect() runs into", ex);
			throw new IOException("cannot setup openVPN connection " + ex.getMessage());
		} finally {
			// The process is destroyed whether or not shutdown failed, but fireDisconnect below
			// runs only when no exception was thrown.
			if (process != null)
				process.destroy();
		}
		
		fireDisconnect();
		
	}

	/**
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationService#getType()
	 */
	public String getType() {
		return OPENVPN;
	}

	/** 
	 * @see de.seldelia.infoman.io.linux.comm.CommunicationService#isConnected()
	 */
	public boolean isConnected() throws IOException {

		log.trace("isConnected()");
		
		boolean connected = isNetDevConnected(TUN0_DEVICE);
		
		if (log.isTraceEnabled())
			log.trace("isConnected() returns "+connected);
		
		return connected;
	}
	
}
