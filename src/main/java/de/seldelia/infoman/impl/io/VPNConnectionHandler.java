/*
 * Controls the ipsec communication channel: init fetches it from the communication manager and
 * attaches a listener, and has to run before connect or disconnect. connect first disconnects,
 * only logging a failure, so every connect starts from a dropped channel.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.handler.wwt.WwtVPNConnectionHandler;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VPNConnectionHandler {

	private static final Log log = LogFactory.getLog(VPNConnectionHandler.class);

	private CommunicationChannel vpnConnection;

	public void connect() throws Exception {
		try {
			this.vpnConnection.disconnect();
		} catch (Exception ex) {
			log.error("runs during disconnect before connect into", ex);
		}
		this.vpnConnection.connect();
	}

	public void disconnect() throws IOException {
		vpnConnection.disconnect();
	}

	public void init(Properties configuration) throws Exception {
		this.vpnConnection = InfomanMain.getCommunicationManager().getChannel("ipsec");
		vpnConnection.addInfomanCommunicationListener(new WwtVPNConnectionHandler());
	}

}
