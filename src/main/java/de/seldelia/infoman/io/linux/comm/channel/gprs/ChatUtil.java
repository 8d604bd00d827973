/*
 * Runs conversations with a serial device through generated shell wrapper scripts and pulls
 * answers out of the text they print. Each chat call writes a wrapper from a template into a temp
 * folder and runs it through ExecService. The wrapper gets the device plus either a timeout and
 * command or a script file. Stdout and stderr are drained on two threads, and the exit code and
 * both outputs are returned in a ChatResponse. The static helpers then work on that text:
 * parseChatResult picks the first meaningful reply after a request, parseResults maps each sent
 * command to its reply, and trim removes the echoed command.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChatUtil {

	private static final Log log = LogFactory.getLog(ChatUtil.class);

	/**
	 * The two-character text "^M" as printed in the conversation log, not the control character
	 * itself; its length of 2 enters the offset arithmetic in parseChatResult.
	 */
	protected static final String LINE_BRAKE_PATTERN = "^M";

	protected static final String CHAT_CONVERSATION_END_PATTERN = "-- got it";

	protected static final String SET_TIMEOUT_PATTERN = "timeout set to";

	protected static final String EXPECT_PATTERN = "expect (";
	protected ExecService execService;
	private Properties properties;

	public ChatUtil(ExecService execService, Properties properties) {
		if (execService == null || properties == null)
			throw new IllegalArgumentException(
					"parameter execService or properites cannot be null");

		this.execService = execService;
		this.properties = properties;
	}

	/**
	 * Rejects a null or blank device or command. The wrapper receives the device, the timeout as
	 * decimal text and the command, in that order.
	 */
	public ChatResponse chat(String device, int timeout, String cmd)
			throws IOException {
		if (device == null || cmd == null || device.trim().equals("")
				|| cmd.trim().equals(""))
			throw new IllegalArgumentException(
					"parameter device or cmd cannot be null or empty");

		if (log.isTraceEnabled())
			log.trace(new StringBuffer()
					.append("chat() try to chat with device: ").append(device)
					.append(" timout: ").append(timeout).append(" cmd: ")
					.append(cmd).toString());

		ChatResponse response = new ChatResponse();

		String[] arguments = { getChatCommandWrapperScript().getPath(),
				device, Integer.toString(timeout), cmd };

		Process process = null;

		try {
			process = execService.execute(arguments);
			log.trace("chat() executed");

			// Both streams are drained on their own threads while waitFor blocks, so the child
			// cannot stall on a full pipe.
			StreamReaderRunnable errReader = new StreamReaderRunnable(process
					.getErrorStream());
			Thread errReaderThread = new Thread(DefaultThreadGroup
					.getSharedInstance(), errReader);
			errReaderThread.start();

			StreamReaderRunnable stdReader = new StreamReaderRunnable(process
					.getInputStream());
			Thread stdReaderThread = new Thread(DefaultThreadGroup
					.getSharedInstance(), stdReader);
			stdReaderThread.start();

			log.trace("chat() read threads started wait for process exit");

			int exitCode = 0;

			try {
				// An interrupt aborts the call with an IllegalStateException; the finally block
				// still destroys the process.
				exitCode = process.waitFor();
			} catch (InterruptedException ex) {
				log.error("chat() runs into", ex);
				throw new IllegalStateException(
						"chat() runs into an InterruptedException");
			}

			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append(
						"chat() process terminated with ").append(exitCode)
						.toString());
			}

			try {
				// Joining makes the byte arrays complete before they are read. An interrupted join
				// is only logged, and whatever was read so far is returned.
				errReaderThread.join();
				log.trace("chat() error reader thread joined");
			} catch (InterruptedException ex) {
				log
						.error("chat() runs during join errReaderThread into",
								ex);
			}

			try {
				stdReaderThread.join();
				log.trace("chat() std reader thread joined");
			} catch (InterruptedException ex) {
				log
						.error("chat() runs during join stdReaderThread into",
								ex);
			}

			response.exitCode = exitCode;
			// Bytes are decoded with the platform default charset.
			response.std = new String(stdReader.getByteArray());
			response.err = new String(errReader.getByteArray());

		} catch (IOException e) {
			throw e;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		return response;
	}

	/**
	 * Removes every occurrence of cmd, then surrounding whitespace. For example, cmd "AT+CSQ" and
	 * result "AT+CSQ\r\n+CSQ: 20,0\r\n" give "+CSQ: 20,0".
	 */
	public static String trim(String cmd, String result) {
		if (result == null)
			return null;
		
		result = StringUtils.replace(result, cmd, "");
		return result.trim();
	}
	

	/**
	 * Follows the same run, drain and destroy sequence as the command variant, but passes the
	 * script file path, checks no arguments and logs the whole response.
	 */
	public ChatResponse chat(String device, File file) throws IOException {
		String[] arguments = { getChatFileWrapperScript().getPath(), device,
				file.getPath() };

		ChatResponse response = new ChatResponse();
		Process process = null;

		try {
			process = execService.execute(arguments);
			log.trace("chat() executed");

			StreamReaderRunnable errReader = new StreamReaderRunnable(process
					.getErrorStream());
			Thread errReaderThread = new Thread(DefaultThreadGroup
					.getSharedInstance(), errReader);
			errReaderThread.start();

			StreamReaderRunnable stdReader = new StreamReaderRunnable(process
					.getInputStream());
			Thread stdReaderThread = new Thread(DefaultThreadGroup
					.getSharedInstance(), stdReader);
			stdReaderThread.start();

			log.trace("chat() read threads started wait for process exit");

			int exitCode = 0;

			try {
				exitCode = process.waitFor();
			} catch (InterruptedException ex) {
				log.error("chat() runs into", ex);
				throw new IllegalStateException(
						"chat() runs into an InterruptedException");
			}

			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append(
						"chat() process terminated with ").append(exitCode)
						.toString());
			}

			try {
				errReaderThread.join();
				log.trace("chat() error reader thread joined");
			} catch (InterruptedException ex) {
				log
						.error("chat() runs during join errReaderThread into",
								ex);
			}

			try {
				stdReaderThread.join();
				log.trace("chat() std reader thread joined");
			} catch (InterruptedException ex) {
				log
						.error("chat() runs during join stdReaderThread into",
								ex);
			}

			response.exitCode = exitCode;
			response.std = new String(stdReader.getByteArray());
			response.err = new String(errReader.getByteArray());

		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		if (log.isTraceEnabled())
			log.trace(new StringBuffer().append("chat() ").append(response)
					.toString());
		return response;
	}


	public static String parseChatResult(String request, String chatResult) {
		// search latest request send, maybe, we get several
		// request come along with a response.
		// must look for the last
		int chatConversionationStartIndex = chatResult.indexOf(request);

		// Returns null when the request never appears in the text.
		if (chatConversionationStartIndex < 0)
			return null;

		// Only a second occurrence is looked for. The search starts past the first match, so a hit
		// is always positive.
		int secondStart = chatResult.indexOf(request,
				chatConversionationStartIndex + request.length());

		if (secondStart > 0)
			chatConversionationStartIndex = secondStart;

		// start search response after latest request start point
		chatConversionationStartIndex = chatConversionationStartIndex
				+ request.length() + LINE_BRAKE_PATTERN.length() + 1;
		// the echo ends with two line brakes: do not start within the second
		if (chatResult.startsWith(LINE_BRAKE_PATTERN, chatConversionationStartIndex - 1))
			chatConversionationStartIndex++;
		// The start offset, traced: for "AT^M^M\nOK" with request "AT" at 0, start is 0+2+2+1 = 5,
		// inside the second "^M" that begins at 4, so it moves to 6. With a single "^M" followed
		// by a newline, 5 already skips that newline.
		int chatConversationEndIndex = chatResult.indexOf(
				CHAT_CONVERSATION_END_PATTERN, chatConversionationStartIndex);

		// Without the end marker the slice stops one character short of the text's end.
		if (chatConversationEndIndex < 0)
			chatConversationEndIndex = chatResult.length() - 1;

		StringTokenizer tokenizer = new StringTokenizer(StringUtils.replace(
				chatResult.substring(chatConversionationStartIndex,
						chatConversationEndIndex), LINE_BRAKE_PATTERN, "\r"),
				"\r");

		// Workaround: try parse with '\n' if search from ^M fail
		if (tokenizer.countTokens() == 1) {
			// "^M" markers were turned into real carriage returns for the first split. A newline
			// split replaces it only when it yields more than one token.
			StringTokenizer alternativTokenizer = new StringTokenizer(
					chatResult.substring(chatConversionationStartIndex,
							chatConversationEndIndex), "\n");
			if (alternativTokenizer.countTokens() > 1)
				tokenizer = alternativTokenizer;
		}

		while (tokenizer.hasMoreTokens()) {
			String response = tokenizer.nextToken().trim();

			// Echoes and status lines are skipped: "OK", a lone ")", blanks, "^M", timeout notices
			// and expect traces. The first other line is the answer, and null means there was
			// none.
			if (response.equals("OK") || response.equals(")")
					|| response.equals("")
					|| LINE_BRAKE_PATTERN.equals(response)
					|| response.startsWith(SET_TIMEOUT_PATTERN)
					|| response.indexOf(EXPECT_PATTERN) >= 0) {
				continue;
			}

			return response;
		}

		return null;
	}
	
	/**
	 * Walks the newline-split lines with send as a state flag: a send line opens a command key and
	 * the next qualifying line supplies its value. Empty lines vanish in the split.
	 */
	public static Map parseResults(String conversation) {
		Map chatMap = new HashMap();

		boolean send = false;

		String[] lines = StringUtils.split(conversation, "\n");
		String bufferKeys = null;
		String bufferKeysWithoutAT = null;
		String bufferValues = null;

		for (int i = 0; i < lines.length; i++) {

			// A send line that does not send a bare "(^M)" opens a new pair. The key is the text
			// between the first "(" and "^M)", so "send (AT+CGATT?^M)" gives "AT+CGATT?".
			if (StringUtils.contains(lines[i], "send")
					&& !StringUtils.contains(lines[i], "(^M)")) {
				send = true;
				bufferKeys = lines[i].substring(lines[i].indexOf("(") + 1,
						lines[i].indexOf("^M)"));

				// Together with the loop increment, the next line examined is i+3.
				i = i + 2; // skip the next two lines

				// Dropping the first two characters and a trailing "?" turns "AT+CGATT?" into
				// "+CGATT".
				if (StringUtils.contains(bufferKeys, "?"))
					bufferKeysWithoutAT = bufferKeys.substring(2,
							bufferKeys.length() - 1);
				else
					bufferKeysWithoutAT = bufferKeys.substring(2, bufferKeys
							.length());
			} else if (send
					&& ((lines[i].indexOf("^M") >= 1)
							|| lines[i].indexOf("^M") <= -1)
					&& !StringUtils.contains(lines[i], bufferKeys)) {
				// cleaning up String before gaining value for map
				bufferValues = lines[i];
				// A value line is one whose "^M", if any, is not at its start and which does not
				// contain the key. A bare "OK" closes the pair without storing anything.
				bufferValues = StringUtils.trimToEmpty(bufferValues);

				if (bufferValues.equals("OK"))
					send = false;
				else {

					if (StringUtils.contains(lines[i], "^M"))
						bufferValues = bufferValues.substring(0, bufferValues
								.indexOf("^M"));

					// Traced: "+CGATT: 1^M" is cut to "+CGATT: 1"; it contains "+CGATT", so 6+2
					// leading characters are dropped, leaving "1".
					if (StringUtils.contains(bufferValues, bufferKeysWithoutAT))
						bufferValues = bufferValues.substring(
								(bufferKeysWithoutAT.length() + 2),
								bufferValues.length());

					send = false;
					// cleaning up String before gaining value for map
					bufferValues = StringUtils.trimToEmpty(bufferValues);

					// A command sent twice keeps only its latest value.
					chatMap.put(bufferKeys, bufferValues);
				}
			}
		}
		return chatMap;
	}

	/**
	 * Each call writes a fresh wrapper into the folder returned by TemplateUtil.createTempFolder,
	 * from the template named by linuxIO.chat.commandWrapperTemplate (default
	 * /chat/chatWrapperSingle.sh), and makes it executable before use.
	 */
	protected File getChatCommandWrapperScript() throws IOException {
		String template = properties.getProperty(
				"linuxIO.chat.commandWrapperTemplate", "/chat/chatWrapperSingle.sh");

		File tempFolder = TemplateUtil.createTempFolder();

		File file = new File(tempFolder, "chatWrapperSingle.sh");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		FilePermissionUtil fileUtil = new FilePermissionUtil(file);
		fileUtil.setExecutable(true);

		return file;
	}

	/**
	 * Same steps as the command wrapper, using linuxIO.chat.fileWrapperTemplate with
	 * /chat/chatWrapper.sh as default.
	 */
	protected File getChatFileWrapperScript() throws IOException {
		String template = properties.getProperty("linuxIO.chat.fileWrapperTemplate",
				"/chat/chatWrapper.sh");

		File tempFolder = TemplateUtil.createTempFolder();

		File file = new File(tempFolder, "chatWrapper.sh");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();

		FilePermissionUtil fileUtil = new FilePermissionUtil(file);
		fileUtil.setExecutable(true);

		return file;
	}
}
