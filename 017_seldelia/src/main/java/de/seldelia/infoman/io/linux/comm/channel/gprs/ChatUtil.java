/*
 * Runs the external chat program through generated shell wrapper scripts and captures its result.
 * Each chat call first writes a wrapper script from a template named in the properties, marks it
 * executable, and starts it through the ExecService with the device and either a timeout and a
 * single command or a chat file. Two threads drain stderr and stdout while the caller waits for
 * the process to exit. Both threads are then joined, and the exit code and decoded output are
 * returned in a ChatResponse.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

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

public class ChatUtil {

	private static final Log	         log	= LogFactory.getLog(ChatUtil.class);

	// services
	protected ExecService	execService;

	// attributes
	private Properties		properties;

	public ChatUtil(ExecService execService, Properties properties) {
		// Both collaborators are needed by every chat call: execService starts the script, and
		// properties name the templates, with built-in defaults used when a key is absent.
		if (execService == null || properties == null) throw new IllegalArgumentException("parameter execService or properites cannot be null");

		this.execService = execService;
		this.properties = properties;
	}

	/* ***********************************************
	 * methods
	 *************************************************/

	/**
	 * execute the chat script with a one command chat
	 * 
	 * @param device
	 * @param timeout
	 * @param cmd
	 * @return
	 * @throws IOException
	 */
	public ChatResponse chat(String device, int timeout, String cmd) throws IOException {
		// Blank strings are rejected as well as null, so a device or command made only of spaces
		// fails here before any script is written.
		if (device == null || cmd == null || device.trim().equals("") || cmd.trim().equals("")) throw new IllegalArgumentException("parameter device or cmd cannot be null or empty");

		if (log.isTraceEnabled()) log.trace(new StringBuffer().append("chat() try to chat with device: ").append(device).append(" timout: ").append(timeout).append(" cmd: ").append(cmd).toString());

		// Its fields stay null, with exitCode 0, unless the process runs to completion below.
		final ChatResponse response = new ChatResponse();

		// chat command wrapper script, handles chat like a common program
		final String[] arguments = { getChatCommandWrapperScript().getPath(), device, Integer.toString(timeout), cmd };

		Process process = null;
		try {

			// Arguments go to the wrapper by position: script path, device, timeout as a decimal
			// string, command; for example timeout 5 is passed as "5".
			process = execService.execute(arguments);

			log.trace("chat() executed");

			// read thread for stderr stream
			StreamReaderRunnable errReader = new StreamReaderRunnable(process.getErrorStream());
			// Both streams are drained on their own threads so that a full stdout or stderr pipe
			// cannot stall the process while waitFor blocks on it.
			Thread errReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), errReader);
			errReaderThread.start();

			// read thread for stdout stream
			StreamReaderRunnable stdReader = new StreamReaderRunnable(process.getInputStream());
			Thread stdReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), stdReader);
			stdReaderThread.start();

			log.trace("chat() read threads started wait for process exit");

			/*
			 * wait for process terminate
			 */
			int exitCode;
			try {
				// An interrupt here is turned into an IllegalStateException; the finally block
				// still destroys the process.
				exitCode = process.waitFor();
			} catch (InterruptedException ex) {
				log.error("chat() runs into", ex);
				throw new IllegalStateException("chat() runs into an InterruptedException");
			}

			if (log.isTraceEnabled()) log.trace(new StringBuffer().append("chat() process terminated with ").append(exitCode).toString());

			try {
				// Joining after the exit makes sure both readers have finished before their byte
				// arrays are read; if interrupted, the wait is only logged and whatever the reader
				// holds is used.
				errReaderThread.join();
				log.trace("chat() error reader thread joined");
			} catch (InterruptedException ex) {
				log.error("chat() runs during join errReaderThread into", ex);
			}

			try {
				stdReaderThread.join();
				log.trace("chat() std reader thread joined");
			} catch (InterruptedException ex) {
				log.error("chat() runs during join stdReaderThread into", ex);
			}

			response.exitCode = exitCode;
			// Bytes are decoded with the platform default charset.
			response.std = new String(stdReader.getByteArray());
			response.err = new String(errReader.getByteArray());

		} catch (IOException e) {
			// The IOException is passed on unchanged; it is caught only so that the finally block
			// destroys the process first.
			throw e;
		} finally {
			if (process != null) {
				// Runs after a normal exit too, so the process handle is always released.
				process.destroy();
			}
		}

		return response;
	}

	/**
	 * execute the chat script calls chat with command filename
	 * 
	 * @param device
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public ChatResponse chat(String device, File file) throws IOException {
		// chat file wrapper script, handles chat like a common program
		final String[] arguments = { getChatFileWrapperScript().getPath(), device, file.getPath() };

		final ChatResponse response = new ChatResponse();

		Process process = null;
		try {
			process = execService.execute(arguments);

			log.trace("chat() executed");

			// read thread for stderr stream
			StreamReaderRunnable errReader = new StreamReaderRunnable(process.getErrorStream());
			Thread errReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), errReader);
			errReaderThread.start();

			// read thread for stdout stream
			StreamReaderRunnable stdReader = new StreamReaderRunnable(process.getInputStream());
			Thread stdReaderThread = new Thread(DefaultThreadGroup.getSharedInstance(), stdReader);
			stdReaderThread.start();

			log.trace("chat() read threads started wait for process exit");

			/*
			 * wait for process terminate
			 */
			int exitCode;
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException ex) {
				log.error("chat() runs into", ex);
				throw new IllegalStateException("chat() runs into an InterruptedException");
			}

			if (log.isTraceEnabled()) log.trace(new StringBuffer().append("chat() process terminated with ").append(exitCode).toString());

			try {
				errReaderThread.join();
				log.trace("chat() error reader thread joined");
			} catch (InterruptedException ex) {
				log.error("chat() runs during join errReaderThread into", ex);
			}

			try {
				stdReaderThread.join();
				log.trace("chat() std reader thread joined");
			} catch (InterruptedException ex) {
				log.error("chat() runs during join stdReaderThread into", ex);
			}

			response.exitCode = exitCode;
			response.std = new String(stdReader.getByteArray());
			response.err = new String(errReader.getByteArray());

		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		// Unlike the command variant, this one logs the whole response, including both output
		// strings.
		if (log.isTraceEnabled()) log.trace(new StringBuffer().append("chat() ").append(response).toString());

		return response;
	}

	/* ********************************************************************
	 * helpers
	 **********************************************************************/
	protected File getChatCommandWrapperScript() throws IOException {
		// The template is written out again on every call, so a changed template property takes
		// effect on the next chat.
		final String template = properties.getProperty("linuxIO.chat.commandWrapperTemplate", "/chat/chatWrapperSingle.sh");

		final File tempFolder = TemplateUtil.createTempFolder();
		final File file = new File(tempFolder, "chatWrapperSingle.sh");
		final OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		/*
		 * make the script executable
		 */
		final FilePermissionUtil fileUtil = new FilePermissionUtil(file);
		// Without the execute bit, ExecService could not start the script by its path.
		fileUtil.setExecutable(true);

		return file;
	}

	protected File getChatFileWrapperScript() throws IOException {
		final String template = properties.getProperty("linuxIO.chat.fileWrapperTemplate", "/chat/chatWrapper.sh");
		final File tempFolder = TemplateUtil.createTempFolder();
		final File file = new File(tempFolder, "chatWrapper.sh");
		final OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		/*
		 * make the script executable
		 */
		final FilePermissionUtil fileUtil = new FilePermissionUtil(file);
		fileUtil.setExecutable(true);

		return file;
	}

	/**
	 * Non-static inner class, so instances need a ChatUtil and are created only by the chat
	 * methods here.
	 */
	public class ChatResponse {
		public String	err;
		public String	std;
		public int		exitCode;

		/**
		 * Puts each value on its own line and quotes the outputs, so empty output shows as ''.
		 */
		public String toString() {
			final StringBuffer buffer = new StringBuffer();

			buffer.append("\nexitCode: ");
			buffer.append(exitCode);
			buffer.append("\nstd: '");
			buffer.append(std);
			buffer.append("'\nerr: '");
			buffer.append(err);
			buffer.append("'");

			return buffer.toString();
		}
	}
}
