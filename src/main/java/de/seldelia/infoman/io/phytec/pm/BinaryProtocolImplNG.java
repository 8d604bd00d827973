package de.seldelia.infoman.io.phytec.pm;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;

/**
 * Datagram based request/response protocol over a pair of streams (e.g. a
 * serial port), used to talk to the power management coprocessor.
 * <p>
 * A background reading thread reads the input stream into a buffer and cuts
 * it into datagrams: subclasses tell where a datagram starts
 * ({@link #indexOfDatagramStart(byte[], int, int)}) and where it ends
 * ({@link #indexOfDatagramEnd(byte[], int, int)}). Every complete datagram is
 * either an asynchronous message ({@link #isAsyncResponse(byte[])}, handed to
 * {@link #asyncResponse(byte[])}) or the response to the command that
 * {@link #writeCommand(byte[])} is waiting for.
 * </p>
 * <p>
 * The frame of a command is built by the subclass; this class only sends the
 * bytes and waits for the response datagram until the response timeout
 * expires.
 * </p>
 */
public abstract class BinaryProtocolImplNG implements Runnable {

	/**
	 * Default time to wait for a response in milliseconds.
	 */
	protected static final long DEFAULT_RESPONSE_TIMEOUT = 500;

	/**
	 * Returned by {@link #indexOfDatagramStart(byte[], int, int)} when no
	 * datagram start is in the buffer.
	 */
	protected static final int INDEX_OF_START_NOT_FOUND = -1;

	/**
	 * Returned by {@link #indexOfDatagramEnd(byte[], int, int)} when the
	 * datagram is not complete yet (its end has not been read so far).
	 */
	protected static final int INDEX_OF_END_INCOMPLETE = -2;

	/**
	 * Size of the reading buffer.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * The logger of the subclass.
	 */
	private final Log log;

	/**
	 * Lock guarding the response buffer; notified when a response datagram
	 * has been received.
	 */
	private final Object responseLock = new Object();

	/**
	 * Buffer of the response to the pending command, <code>null</code> when
	 * no command is pending.
	 */
	private ByteArrayOutputStream response;

	/**
	 * True while a command waits for its response.
	 */
	private boolean waitingForResponse = false;

	private InputStream in;

	private OutputStream out;

	private Thread readingThread;

	private String readingThreadName = "readingThread";

	private volatile boolean stopReading = false;

	private long responseTimeout = DEFAULT_RESPONSE_TIMEOUT;

	/**
	 * Creates the protocol.
	 * 
	 * @param logger
	 *            the logger of the subclass, used for all protocol messages
	 */
	protected BinaryProtocolImplNG(Log logger) {
		this.log = logger;
	}

	/**
	 * Reads the input stream until reading is stopped or fails, and hands
	 * each complete datagram to {@link #handleDatagram(byte[], int, int)}.
	 * A failing read stops reading and calls
	 * {@link #readingError(Exception)}.
	 */
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		int length = 0;
		while (!stopReading) {
			try {
				// A full buffer without a complete datagram is discarded. Otherwise read would be
				// called with length 0, return 0 and loop forever.
				if (length == buffer.length) {
					log.error("input buffer overflow, buffer cleared: '"
							+ ByteUtils.toString(buffer) + "'");
					length = 0;
				}
				// This read blocks, so a stop request takes effect only once it returns.
				int read = in.read(buffer, length, buffer.length - length);
				if (read < 0) {
					throw new EOFException("end of input stream");
				}
				// Bytes read after a stop request are not processed.
				if (stopReading) {
					break;
				}
				length += read;

				// cut the buffer into datagrams
				int offset = 0;
				while (offset < length) {
					// The end index passed is inclusive, hence length - 1.
					int start = indexOfDatagramStart(buffer, offset, length - 1);
					if (start < 0) {
						break;
					}
					int end = indexOfDatagramEnd(buffer, start, length - 1);
					if (end == INDEX_OF_END_INCOMPLETE) {
						// keep the datagram start for the next read
						offset = start;
						break;
					}
					// This also covers -1 (no valid datagram here). Skipping one byte lets the
					// search resynchronise on the next start.
					if (end < start) {
						// no valid datagram at this start, try the next byte
						offset = start + 1;
						continue;
					}
					try {
						handleDatagram(buffer, start, end);
					} catch (RuntimeException ex) {
						// A failing handler is only logged so the reading thread keeps running.
						log.error("runs during handling of datagram '"
								+ ByteUtils.toString(buffer, start, end - start + 1)
								+ "' into", ex);
					}
					offset = end + 1;
				}
				// drop the handled data
				if (offset > 0) {
					System.arraycopy(buffer, offset, buffer, 0, length - offset);
					length -= offset;
				}
			} catch (IOException ex) {
				// An IOException after a stop request is expected, e.g. from a closed stream, and
				// is not reported.
				if (!stopReading) {
					log.error("runs during reading into", ex);
					stopReading();
					readingError(ex);
				}
			}
		}
		log.debug("Reader stopped");
	}

	/**
	 * Sets the input stream to read the datagrams from.
	 * 
	 * @param in
	 *            the input stream, not <code>null</code>
	 */
	public void setInputStream(InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("parameter in cannot be null");
		}
		this.in = in;
	}

	/**
	 * Sets the output stream the commands are written to.
	 * 
	 * @param out
	 *            the output stream, not <code>null</code>
	 */
	public void setOutputStream(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("parameter out cannot be null");
		}
		this.out = out;
	}

	/**
	 * Sets the name of the reading thread; takes effect with the next
	 * {@link #startReading()}.
	 * 
	 * @param readingThreadName
	 *            the thread name
	 */
	public void setReadingThreadName(String readingThreadName) {
		this.readingThreadName = readingThreadName;
	}

	/**
	 * Sets the time to wait for the response of a command.
	 * 
	 * @param responseTimeout
	 *            timeout in milliseconds, 0 waits without limit
	 */
	public void setResponseTimeout(long responseTimeout) {
		if (responseTimeout < 0) {
			throw new IllegalArgumentException(
					"setResponseTimeout() cannot be less then 0");
		}
		this.responseTimeout = responseTimeout;
	}

	/**
	 * Handles an asynchronous datagram or a response nobody waits for. This
	 * variant only logs the datagram.
	 * 
	 * @param msg
	 *            the datagram
	 */
	protected void asyncResponse(byte[] msg) {
		if (log.isTraceEnabled()) {
			log.trace("asyncResponse() '" + ByteUtils.toString(msg) + "'");
		}
	}

	/**
	 * Copies a complete datagram out of the buffer and dispatches it: to
	 * {@link #asyncResponse(byte[])} if it is asynchronous or nobody waits,
	 * otherwise into the response of the pending command.
	 * 
	 * @param buffer
	 *            the reading buffer
	 * @param startIndex
	 *            index of the first byte of the datagram
	 * @param endIndex
	 *            index of the last byte of the datagram
	 */
	protected void handleDatagram(byte[] buffer, int startIndex, int endIndex) {
		int length = endIndex - startIndex + 1;
		byte[] datagram = new byte[length];
		System.arraycopy(buffer, startIndex, datagram, 0, length);
		if (log.isTraceEnabled()) {
			log.trace("handleDatagram() '" + ByteUtils.toString(datagram) + "'");
		}
		// Asynchronous datagrams are sorted out before the lock, so they never end up in a
		// command's response.
		if (isAsyncResponse(datagram)) {
			asyncResponse(datagram);
			return;
		}
		boolean handled = false;
		synchronized (responseLock) {
			// response is non-null only while writeCommand waits; both fields are set and cleared
			// together under this lock.
			if (waitingForResponse && response != null) {
				response.write(datagram, 0, datagram.length);
				// Several datagrams may accumulate if isResponseComplete asks for more; each one
				// wakes the writer to check again.
				responseLock.notifyAll();
				handled = true;
			}
		}
		if (!handled) {
			if (log.isWarnEnabled()) {
				log.warn("unexpected response read: '"
						+ ByteUtils.toString(datagram) + "'");
			}
			// A datagram nobody waits for, including a late response after a timeout, goes to the
			// asynchronous handler.
			asyncResponse(datagram);
		}
	}

	/**
	 * Finds the end of the datagram starting at <code>datagramStartIndex</code>.
	 * 
	 * @param buffer
	 *            the reading buffer
	 * @param datagramStartIndex
	 *            index of the datagram start
	 * @param endindex
	 *            index of the last valid byte in the buffer
	 * @return index of the last byte of the datagram,
	 *         {@link #INDEX_OF_END_INCOMPLETE} if the datagram is not complete
	 *         yet, or -1 if there is no valid datagram at this start
	 */
	protected abstract int indexOfDatagramEnd(byte[] buffer,
			int datagramStartIndex, int endindex);

	/**
	 * Finds the start of the next datagram.
	 * 
	 * @param buffer
	 *            the reading buffer
	 * @param offset
	 *            index to start searching at
	 * @param endindex
	 *            index of the last valid byte in the buffer
	 * @return index of the datagram start or
	 *         {@link #INDEX_OF_START_NOT_FOUND}
	 */
	protected abstract int indexOfDatagramStart(byte[] buffer, int offset,
			int endindex);

	/**
	 * Tells whether a datagram is an asynchronous message rather than the
	 * response to a command. This variant treats every datagram as response.
	 * 
	 * @param datagram
	 *            the datagram
	 * @return true for asynchronous messages
	 */
	protected boolean isAsyncResponse(byte[] datagram) {
		return false;
	}

	/**
	 * Checks whether the response to a command is complete. This variant
	 * takes the response as complete as soon as a response datagram has been
	 * received.
	 * 
	 * @param command
	 *            the command that was sent
	 * @param out
	 *            the response received so far
	 * @return true if the response is complete
	 * @throws IllegalStateException
	 *             if there is no response buffer
	 */
	protected boolean isResponseComplete(byte[] command,
			ByteArrayOutputStream out) throws IllegalStateException {
		if (out == null) {
			throw new IllegalStateException("no response buffer found");
		}
		return out.size() > 0;
	}

	/**
	 * Called by the reading thread when reading fails; reading has been
	 * stopped before. This variant does nothing.
	 * 
	 * @param ex
	 *            the cause
	 */
	protected void readingError(Exception ex) {
	}

	/**
	 * Starts the reading thread (a daemon thread).
	 * 
	 * @throws IllegalStateException
	 *             if the streams are not set
	 */
	protected void startReading() {
		if (in == null || out == null) {
			throw new IllegalStateException("set streams first");
		}
		// The flag is reset so reading can be restarted after stopReading().
		stopReading = false;
		readingThread = new Thread(DefaultThreadGroup.getSharedInstance(),
				this, readingThreadName);
		// As a daemon thread the reader does not keep the JVM alive.
		readingThread.setDaemon(true);
		readingThread.start();
	}

	/**
	 * Stops the reading thread after its current read.
	 */
	protected void stopReading() {
		stopReading = true;
	}

	/**
	 * Writes a command and waits for its response.
	 * 
	 * @param cmd
	 *            the complete command frame
	 * @return the response datagram
	 * @throws IOException
	 *             if writing fails or no response arrives within the response
	 *             timeout
	 */
	protected synchronized byte[] writeCommand(byte[] cmd) throws IOException {
		// Synchronizing on this allows only one pending command. responseLock is held while
		// writing, and wait releases it so the reading thread can deliver the response.
		synchronized (responseLock) {
			response = new ByteArrayOutputStream();
			waitingForResponse = true;
			try {
				if (log.isTraceEnabled()) {
					log.trace("writeCommand() '" + ByteUtils.toString(cmd) + "'");
				}
				out.write(cmd);
				out.flush();
				// The timeout is counted from after the flush, not from the call.
				long commandStartTime = System.currentTimeMillis();
				while (!isResponseComplete(cmd, response)) {
					// wait(0) waits without limit, matching a responseTimeout of 0. Example:
					// timeout 500 ms with 200 ms gone waits 300 ms. The loop re-checks after every
					// wake-up.
					long wait = 0;
					if (responseTimeout > 0) {
						wait = commandStartTime + responseTimeout
								- System.currentTimeMillis();
						if (wait <= 0) {
							throw new IOException("protocol timeout (command send at: "
									+ commandStartTime + " timeout: "
									+ responseTimeout + " ms)");
						}
					}
					try {
						responseLock.wait(wait);
					} catch (InterruptedException ex) {
						throw new IOException("interrupted while waiting for response");
					}
				}
				return response.toByteArray();
			} finally {
				// Clearing both fields makes a response arriving after a timeout count as
				// unexpected rather than fill the next command's buffer.
				waitingForResponse = false;
				response = null;
			}
		}
	}

	/**
	 * Writes a command without waiting for a response, e.g. a command that
	 * restarts the device.
	 * 
	 * @param cmd
	 *            the complete command frame
	 * @throws IOException
	 *             if writing fails
	 */
	protected synchronized void writeCommandWithoutResponse(byte[] cmd)
			throws IOException {
		// No responseLock is taken; the method's lock on this keeps it from interleaving with
		// writeCommand.
		if (log.isTraceEnabled()) {
			log.trace("writeCommandWithoutResponse() '"
					+ ByteUtils.toString(cmd) + "'");
		}
		out.write(cmd);
		out.flush();
	}
}
