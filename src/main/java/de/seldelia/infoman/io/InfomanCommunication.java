package de.seldelia.infoman.io;

import java.io.IOException;
import java.util.Map;

public interface InfomanCommunication extends InfomanPlattformService {

	public void addInfomanCommunicationListener (InfomanCommunicationListener l);
	public void configureConnection(Map configuration) throws Exception;
	/** Verbindung zu IO Plattform aufbauen
	 * @throws IOException kann IO Fehler werfen
	 */
	public void connect() throws IOException ;
	/** Verbindung wieder abbauen
	 * @throws IOException kann IO Fehler werfen
	 */
	public void disconnect() throws IOException;
	public Map getInfos();
	public String getType ();
	public boolean isConfigured();
	public boolean isConnected() throws IOException ;
	public void removeInfomanCommunicationListener (InfomanCommunicationListener l);
	public void reportCommunicationError(Throwable e);
	public void reportSuccesfulTransmission();
}
