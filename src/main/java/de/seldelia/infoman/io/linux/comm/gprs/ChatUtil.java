/*
 * Runs chat wrapper shell scripts against a device through an ExecService and gathers the exit
 * code, standard output and error output into a ChatResponse. Each chat call first writes the
 * matching wrapper script from a template into a new temporary folder and makes it executable. It
 * then starts the script with the device and either a timeout and command or a chat file. While
 * waiting for the process to exit, the two output streams are drained on separate threads in the
 * DefaultThreadGroup. The threads are joined before their bytes are read, and the process is
 * destroyed afterwards in every case.
 */
package de.seldelia.infoman.io.linux.comm.gprs;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.StreamReaderRunnable;
import de.seldelia.infoman.io.linux.file.FilePermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//**********************************************************************************************************************
public class ChatUtil {    
	private static final Log log = LogFactory.getLog(loadClass("de.seldelia.infoman.io.linux.comm.gprs.ChatUtil"));

	/**
	 * Starts the wrapper scripts; the constructor rejects null.
	 */
	protected       ExecService     	execService;
	/**
	 * Supplies the template names of the two wrapper scripts; missing keys fall back to built-in
	 * defaults.
	 */
	private			Properties			properties;
	
	
	
//**********************************************************************************************************************
//**********************************************************************************************************************
	public ChatUtil(final ExecService execService, final Properties properties) {
		super();
		// Both collaborators are needed by every chat call, so null is rejected up front.
		if ((execService == null) || (properties == null)) {
			throw new IllegalArgumentException("parameter execService or properites cannot be null");
		}
		this.execService = execService;
		this.properties = properties;
	}
	
	
//**********************************************************************************************************************
//**********************************************************************************************************************
	/**
	 * 
	 * @param device
	 * @param timeout
	 * @param cmd
	 * @return
	 * @throws IOException
	 */
	public ChatResponse chat(final String device, final int timeout, final String cmd) throws IOException {
	    // Whitespace-only values count as empty. The timeout is not checked and is passed through
	    // as it is.
	    if ((device == null) || (cmd == null) || device.trim().equals("") || cmd.trim().equals("")) {
	        throw new IllegalArgumentException("parameter device or cmd cannot be null or empty");
	    }
	    if (log.isTraceEnabled())
	        log.trace(
	            new StringBuffer("chat() try to chat with device: ")
	                .append(device)
	                .append(" timout: ")
	                .append(timeout)
	                .append(" cmd: ")
	                .append(cmd)
	                .toString()
	            );
	    final ChatResponse response = new ChatResponse();
	    // The script receives its inputs by position: device, timeout as a decimal string, then
	    // the command.
	    final String[] arguments = { getChatCommandWrapperScript().getPath(), device, Integer.toString(timeout), cmd};
	    Process p = null; 
	    try {
	        p = execService.execute(arguments);
	        log.trace("chat() executed");
	        // Both output streams are drained while waitFor blocks, so a child that writes a lot
	        // cannot stall on a full pipe buffer.
	        final StreamReaderRunnable errReader = new StreamReaderRunnable(p.getErrorStream());
	        final Thread errReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), errReader);
	        errReaderThread.start();
	        final StreamReaderRunnable stdReader = new StreamReaderRunnable(p.getInputStream());
            final Thread stdReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), stdReader);
	        stdReaderThread.start();
	        log.trace("chat() read threads started wait for process exit");
	        int exitCode;
	        try {
	            exitCode = p.waitFor();
	        }
	        catch (final InterruptedException ex) {
	            // On interruption the reader threads are not joined, no response is returned and
	            // the finally block destroys the process.
	            log.error("chat() runs into", ex);
	        	throw new IllegalStateException("chat() runs into an InterruptedException");
	        }
	        if (log.isTraceEnabled()) {
	            log.trace(new StringBuffer("chat() process terminated with ").append(exitCode).toString());
	        }
	        try {
	            // Joining before getByteArray ensures the buffers hold all output read so far. An
	            // interrupted join is only logged, and the possibly incomplete buffer is still
	            // used.
	            errReaderThread.join() ;
	            log.trace("chat() error reader thread joined");
	        }
	        catch (final InterruptedException ex) {
	            log.error("chat() runs during join errReaderThread into", ex);
	        }
	        try {
	            stdReaderThread.join() ;
	            log.trace("chat() std reader thread joined");
	        }
	        catch (final InterruptedException ex) {
	            log.error("chat() runs during join stdReaderThread into", ex);
	        }
	        response.exitCode = exitCode;
	        // The bytes are decoded with the platform's default charset.
	        response.std = new String(stdReader.getByteArray());
	        response.err = new String(errReader.getByteArray());
	    }
	    catch (final IOException ex) {
	        throw ex;
	    }
	    finally {
	        if (p != null) {
	            // Destroy runs after normal exit as well as after a failure, so no process
	            // outlives the call.
	            p.destroy();
	        }
	    }
	    return response;
	}

	
//**********************************************************************************************************************
//**********************************************************************************************************************
	public ChatResponse chat(final String device, final File file) throws IOException {
		// Unlike the command variant, the device is not checked here, and a null file throws
		// NullPointerException on getPath.
		final String[] arguments = { getChatFileWrapperScript().getPath(), device, file.getPath()};
		Process p = null;
		final ChatResponse response = new ChatResponse();
		try {
			p = execService.execute(arguments);
			log.trace("chat() executed");
			final StreamReaderRunnable errReader = new StreamReaderRunnable(p.getErrorStream());
			final Thread errReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), errReader);
			errReaderThread.start();
			final StreamReaderRunnable stdReader = new StreamReaderRunnable(p.getInputStream());
			final Thread stdReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), stdReader);
			stdReaderThread.start();
			log.trace("chat() read threads started wait for process exit");
			int exitCode;
			try {
				exitCode = p.waitFor();
			}
			catch (final InterruptedException ex) {
				log.error("chat() runs into", ex);
				throw new IllegalStateException("chat() runs into an InterruptedException");
			}
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer("chat() process terminated with ").append(exitCode).toString());
			}
			try {
				errReaderThread.join() ;
				log.trace("chat() error reader thread joined");
			}
			catch (final InterruptedException ex) {
				log.error("chat() runs during join errReaderThread into", ex);
			}
			try {
				stdReaderThread.join() ;
				log.trace("chat() std reader thread joined");
			}
			catch (final InterruptedException ex) {
				log.error("chat() runs during join stdReaderThread into", ex);
			}
			response.exitCode = exitCode;
			response.std = new String(stdReader.getByteArray());
			response.err =  new String(errReader.getByteArray());
		}
        finally {
	        if (p != null) {
	            p.destroy();
	        }
	    }
	    // The full response, including both outputs, is logged at trace level.
	    if (log.isTraceEnabled()) {
	        log.trace("chat() " + response);
	    }
		return response;
	}

	
//**********************************************************************************************************************
//**********************************************************************************************************************
	protected File getChatCommandWrapperScript() throws IOException {
	    // The template name comes from properties, with a default. A new temporary folder and
	    // script file are created on every call.
	    final String template = properties.getProperty("linuxIO.chat.commandWrapperTemplate", "/chat/chatWrapperSingle.sh");
	    final File tmpDir = TemplateUtil.createTempFolder();
	    final File out = new File(tmpDir, "chatWrapperSingle.sh");
	    final OutputStream os = new FileOutputStream(out);
	    TemplateUtil.writeTemplate(os, template, null);
	    os.flush();
	    // The stream is closed before the file is made executable and run.
	    os.close();
	    final FilePermissionUtil fu = new FilePermissionUtil(out);
	    // The file has to be executable because its path is the first element of the command
	    // passed to the exec service.
	    fu.setExecutable(true);
	    return out;
	}
	
	
//**********************************************************************************************************************
//**********************************************************************************************************************
	protected File getChatFileWrapperScript() throws IOException {
		// Same steps as getChatCommandWrapperScript, using the file wrapper template and script
		// name.
		final String template = properties.getProperty("linuxIO.chat.fileWrapperTemplate", "/chat/chatWrapper.sh");
		final File tmpDir = TemplateUtil.createTempFolder();
		final File out = new File(tmpDir, "chatWrapper.sh");
		final OutputStream os = new FileOutputStream(out);
		TemplateUtil.writeTemplate(os, template, null);
		os.flush();
		os.close();
		final FilePermissionUtil fu = new FilePermissionUtil(out);
		fu.setExecutable(true);
		return out;
	}

	
	//**********************************************************************************************************************
	//**********************************************************************************************************************
	static Class loadClass( String className ){
	    try{
	        // A missing class becomes NoClassDefFoundError, which lets the static log field use
	        // this method without a checked exception.
	        return Class.forName( className );
	    }catch ( ClassNotFoundException e ){
	        throw new NoClassDefFoundError( e.getMessage() );
	    }
	}

	/**
	 * Inner, non-static class whose public fields are filled only after the process has exited and
	 * both readers have been joined.
	 */
	public class ChatResponse {

		/**
		 * Decoded error output of the wrapper script.
		 */
		public String 	err;
		/**
		 * Value returned by waitFor for the wrapper process.
		 */
		public int		exitCode;
		/**
		 * Decoded standard output of the wrapper script.
		 */
		public String	std;

		
		//**********************************************************************************************************************
		//**********************************************************************************************************************
		public String toString() {
			// Each part starts on its own line, and the two outputs are wrapped in single quotes
			// so leading or trailing whitespace stays visible.
			final StringBuffer sb = new StringBuffer();
			sb.append("\nexitCode: ");
			sb.append(exitCode);
			sb.append("\nstd: '");
			sb.append(std);
			sb.append("'\nerr: '");
			sb.append(err);
			sb.append("'");
			return sb.toString();
		}
		
	}

}
