/*
 * Holds an exit code plus std and err text as public mutable fields, with a multi-line text form
 * for logging.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

public class ChatResponse {
	public int 		exitCode;
	public String	std;
	public String	err;
	
	
	public ChatResponse() {
	}
	
	public String toString() {
		StringBuffer	buffer = new StringBuffer();
		
		buffer.append("\nexitCode: ");
		buffer.append(exitCode);
		// Quotes around each text make leading and trailing whitespace visible, and a null field
		// appears as null.
		buffer.append("\nstd: '");
		buffer.append(std);
		buffer.append("'\nerr: '");
		buffer.append(err);
		buffer.append("'");
		
		return buffer.toString();
	}

}
