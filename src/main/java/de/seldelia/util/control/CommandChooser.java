package de.seldelia.util.control;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class maps incoming commands from the Command Chooser Server to the
 * predefined classes for each command.
 *
 * @see de.seldelia.util.control.CommandChooserServer
 */
public class CommandChooser {
	/**
	 * Resolves the class by name on first use and caches it in commandChooserClass, so the lookup
	 * runs only once.
	 */
	private static final Log log = LogFactory.getLog( CommandChooser.commandChooserClass == null ? (commandChooserClass = loadClass( "de.seldelia.util.control.CommandChooser" )) : CommandChooser.commandChooserClass );

	String command;
	String[] classes;
	String[] commands;
	int[] parameterCounts;
	String[] parameters;
	int countMappings = 0;
	private String byeMessage;
	private String welcomeMessage;

	/**
	 * Creates a new CommandChooser and reads all mapping properties from the
	 * given config.
	 *
	 * @param props which property is to be parsed into a new command mapping list
	 */
	public CommandChooser(Properties props) {
		// count the consecutive mappings controlsocket.cmd.0, controlsocket.cmd.1, ...
		while ( props.containsKey( "controlsocket.cmd." + countMappings++ ) )
			;
		// The post-increment overshoots by one. With keys cmd.0 and cmd.1 the loop tests 0, 1 and
		// 2 and leaves 3, so this yields 2 mappings. A gap in the numbering ends the count, and
		// later keys are ignored.
		countMappings--;
		commands = new String[countMappings];
		classes = new String[countMappings];
		parameterCounts = new int[countMappings];
		StringTokenizer st;
		for ( int i = 0; i < countMappings; i++ ) {
			// Each mapping value is "<command> <class>" split on whitespace. Extra tokens are
			// ignored, and a value with fewer than two tokens throws NoSuchElementException.
			st = new StringTokenizer( props.getProperty( "controlsocket.cmd." + i ) );
			commands[i] = st.nextToken();
			classes[i] = st.nextToken();
		}
	}

	/**
	 * Gets the real command name and the desired parameters from the input
	 * String and executes the configured class via its execute method
	 *
	 * @param input which command is handled
	 * @param out   where all output is printed
	 */
	public void chooseCommand(String input, PrintWriter out) {
		// Trimming first keeps leading spaces from producing an empty command in parseCommand.
		input = input.trim();
		command = parseCommand( input );
		if ( log.isTraceEnabled() )
			log.trace( "command: '" + command + "'" );
		parameters = parseParameters( input );
		if ( parameters == null )
			log.debug( "no parameters found" );
		else {
			if ( log.isDebugEnabled() )
				log.debug( "parameters count: " + parameters.length );
			for ( int i = 0; i < parameters.length; i++ )
				if ( log.isDebugEnabled() )
					log.debug( "parameter: " + parameters[i] );
		}
		boolean found = false;
		int index = 0;
		if ( command != null ) {
			// There is no break, so with duplicate command names the last mapping wins.
			for ( int i = 0; i < commands.length; i++ ) {
				if ( command.equals( commands[i] ) ) {
					found = true;
					index = i;
				}
			}
			if ( found ) {
				// Class lookup, instantiation and type failures land in the outer catch and are
				// only logged. Only failures inside execute are reported to the client.
				try {
					Class tmpClass = Class.forName( classes[index] );
					// The instance created for the check is discarded and a second one is
					// executed, so the class constructor runs twice per command.
					if ( tmpClass.newInstance() instanceof Controlled ) {
						if ( log.isTraceEnabled() )
							log.trace( "execute an instance of " + tmpClass );
						try {
							( (Controlled) tmpClass.newInstance() ).execute( parameters, out );
						}
						catch ( Throwable ex ) {
							if ( log.isErrorEnabled() )
								log.error( "Something went wrong in executed Method", ex );
							// The stack trace goes to the client stream as well as the log.
							ex.printStackTrace( out );
						}
					}
					else
						throw new ClassCastException();
				}
				catch ( Throwable ex ) {
					if ( log.isErrorEnabled() )
						log.error( "runs for  '" + command + "' into", ex );
				}
			}
			else {
				// The unknown-command message goes back to the client, and the warning only to the
				// log.
				out.println( "Command (" + command + ") is unkown!" );
				if ( log.isWarnEnabled() )
					log.warn( "Command (" + command + ") not found!" );
			}
		}
	}

	/**
	 * Writes the configured Bye Message.
	 *
	 * @param out where the Bye Message is printed
	 */
	public void getByeMessage(PrintWriter out) {
		if ( byeMessage == null || ( "".equals( byeMessage ) ) )
			log.debug( "no bye message defined" );
		else
			out.println( byeMessage );
	}


	/**
	 * Writes the configured Welcome Message.
	 *
	 * @param out where the Welcome Message is printed
	 */
	public void getWelcomeMessage(PrintWriter out) {
		if ( welcomeMessage == null || ( "".equals( welcomeMessage ) ) )
			log.debug( "no welcome message defined" );
		else
			out.println( welcomeMessage );
	}

	/**
	 * Sets the Bye Message.
	 *
	 * @param message which string is written at the end of the session
	 */
	public void setByeMessage(String message) {
		byeMessage = message;
	}

	/**
	 * Sets the Welcome Message.
	 *
	 * @param message which string is written at the beginning of the session
	 */
	public void setWelcomeMessage(String message) {
		welcomeMessage = message;
	}

	protected String parseCommand(String input) {
		// Input without a space makes indexOf return -1, substring throw, and the whole input
		// become the command. Only a space separates the command, not tabs.
		String command = input;
		try {
			command = input.substring( 0, input.indexOf( " " ) );
		}
		catch ( IndexOutOfBoundsException e ) {
		}
		return command;
	}

	protected String[] parseParameters(String input) {
		// Parameters are whitespace tokens after the first. The result is an empty array when
		// there are none.
		StringTokenizer tokenizer = new StringTokenizer( input );
		if ( tokenizer.hasMoreTokens() )
			tokenizer.nextToken();

		ArrayList params = new ArrayList();
		while ( tokenizer.hasMoreTokens() )
			params.add( tokenizer.nextToken() );

		String[] paramArray = new String[params.size()];
		System.arraycopy( params.toArray(), 0, paramArray, 0, paramArray.length );
		return paramArray;
	}

	void getOutput(PrintWriter out) {
		// Prints the last parsed command and its parameters. With no command it lists all mappings
		// instead.
		if ( command != null ) {
			out.print( "Command was: " );
			out.println( command );
			for ( int i = 0; i < parameters.length; i++ ) {
				out.print( "Parameter #" );
				out.print( i );
				out.print( ":" );
				out.print( parameters[i] );
				out.print( "\n" );
			}
			out.println();
		}
		else {
			out.println( "## Commands ##" );
			for ( int i = 0; i < commands.length; i++ ) {
				out.println( "[" + commands[i] + "][" + parameterCounts[i] + "][" + classes[i] + "]" );
			}
			out.println();
		}
	}

	static Class commandChooserClass;

	static Class loadClass(String className) {
		try {
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e ) {
			// Wrapping in an Error lets the static log initializer call this without handling a
			// checked exception.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
