package de.seldelia.util.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Class handles the incoming connection to the ControlSocket.
 *
 * @see de.seldelia.util.control.CommandChooser
 * @see de.seldelia.util.control.ControlSocket
 */
public class CommandChooserServer extends Thread {
	private static final Log log = LogFactory.getLog( CommandChooserServer.commandChooserServerClass == null ? (commandChooserServerClass = loadClass( "de.seldelia.util.control.CommandChooserServer" )) : CommandChooserServer.commandChooserServerClass );

	private static final String WELCOME_MESSAGE = "\n\t*** Infoman ControlSocket ***";
	private static final String BYE_MESSAGE = "\n\t*** Infoman ControlSocket closed ***\n";
	private static final String LINE = "\n-------------------------------------------------------------------------";
	private static final String PROMPT = "\nControlSocket# ";
	private Properties props;
	private Socket clientSocket;

	/**
	 * Creates a new CommandChooserServer with the associated socket and it's
	 * properties.
	 *
	 * @param clientSocket which socket the session is using
	 * @param props        the properties which have been read out of the configuration
	 */
	public CommandChooserServer(Socket clientSocket, Properties props) {
		this.clientSocket = clientSocket;
		this.props = props;
		setDaemon( true );
		log.debug( "instance created" );
	}

	/**
	 * Starts a new CommandChooser object and notifies him about the given input.
	 * The CommandChooser is then accountable for passing the input onto the
	 * configured class for the command respectively.
	 *
	 * @see de.seldelia.util.control.CommandChooser
	 */
	public void run() {
		PrintWriter out = null;
		try {
			out = new PrintWriter( clientSocket.getOutputStream(), true );
			BufferedReader in = new BufferedReader( new InputStreamReader( clientSocket.getInputStream() ) );
			CommandChooser cmc = new CommandChooser( props );
			String inputLine;
			boolean stop = false;
			cmc.setWelcomeMessage( WELCOME_MESSAGE + LINE );
			cmc.getWelcomeMessage( out );
			while ( stop == false ) {
				out.print( PROMPT );
				out.flush();
				inputLine = in.readLine();
				if ( log.isTraceEnabled() )
					log.trace( "input: '" + inputLine + "'" );
				if ( ( inputLine == null ) || isExitCommand( inputLine ) )
					stop = true;
				else {
					cmc.chooseCommand( inputLine, out );
					cmc.getOutput( out );
				}
			}
			cmc.setByeMessage( LINE + BYE_MESSAGE );
			cmc.getByeMessage( out );
			out.close();
			in.close();
			clientSocket.close();
		}
		catch ( IOException ex ) {
			log.error( "runs into", ex );
		}
	}

	/**
	 * Checks whether the given input is a predefined exit command.
	 *
	 * @param command what should be checked
	 *
	 * @return whether the command is a predefined exit command or not
	 */
	protected boolean isExitCommand(String command) {
		return command.equalsIgnoreCase( "exit" ) || command.equalsIgnoreCase( "quit" );
	}

	static Class commandChooserServerClass;

	static Class loadClass(String className) {
		try {
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
