package de.seldelia.util.control;

import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Class binds and starts the ControlSocket listener
 * <pre>
 * Properties:
 * controlsocket - boolean value if control socket should be started (default true)
 * controlsocket.port - integer value which port to listen at
 * controlsocket.cmd.x - String commandname className, numbered consecutively from 0
 * </pre>
 *
 * @see de.seldelia.util.control.CommandChooser
 * @see de.seldelia.util.control.Controlled
 */
public class ControlSocket extends Thread {
	private static final Log log = LogFactory.getLog( ControlSocket.controlSocketClass == null ? (controlSocketClass = loadClass( "de.seldelia.util.control.ControlSocket" )) : ControlSocket.controlSocketClass );
	private Properties props; //Eigenschaften des Servers
	private ServerSocket serverSocket; //der serverseitige Socket
	private volatile boolean stop; //soll der Server gestoppt werden (wird beim nächsten neuen Client geprüft)

	/**
	 * Creates and starts the new ControlSocket with the given properties.
	 *
	 * @param properties a Properties with the required information to start
	 *
	 * @throws IOException thrown when the socket can't be bound
	 */
	public void init(Properties properties) throws IOException {
		if ( ConfigParserUtil.parseBoolean( properties.getProperty( "controlsocket", Boolean.TRUE.toString() ) ) ) {
			log.trace( "init()" );
			setDaemon( true );
			props = properties;
			int port = Integer.parseInt( (String) props.getProperty( "controlsocket.port" ) );
			//thread Name für Server setzen
			setName( "ControlSocket[" + port + "]" );
			serverSocket = new ServerSocket( port );
			log.trace( "init() done" );
			start();
		}
		else
			log.debug( "disabled" );
	}

	/**
	 * This thread listens at the server port and processes incoming requests until
	 * stopped .
	 */
	public void run() {
		Socket clientSocket; //der Client an den gebunden wird
		int unsuccesfulBindCounter = 0;
		//wenn noch nicht als gestoppt gelten muß, dann warte auf nächsten Klienten
		while ( stop == false && unsuccesfulBindCounter < 5 ) {
			log.trace( "start() wait for connection" );
			try {
				//warte auf eine Verbindung und binde diesen an und las dir den Client geben.
				clientSocket = serverSocket.accept();
				//erzeuge einen ClientThread und lass diesen sich um den Client kümmern
				new CommandChooserServer( clientSocket, props ).start();
				//reset counter
				unsuccesfulBindCounter = 0;
			}
			catch ( IOException ex ) {
				log.error( "Can't open connection Thread", ex );
				unsuccesfulBindCounter++;
			}
		}

		//Try to end socket
		try {
			serverSocket.close();
		}
		catch ( IOException ex ) {
			log.warn( "Can't close Server Socket", ex );
		}
	}

	/**
	 * Marks the running ControlSocket as 'to be stopped'; the flag is checked
	 * after the next incoming connection has been accepted.
	 */
	public void shutdown() {
		stop = true;
	}

	static Class controlSocketClass;

	static Class loadClass(String className) {
		try {
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
