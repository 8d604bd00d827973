package de.seldelia.infoman.io.lcd.m100.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * Request/response framing over an input/output stream pair. A daemon reader thread splits
 * incoming bytes into datagrams using the indexOfDatagramStart and indexOfDatagramEnd hooks, which
 * subclasses override. writeCommand blocks until the reader hands over a complete reply.
 */
public class BinaryProtocolImpl implements Runnable {

	protected static final long DEFAULT_RESPONSE_TIMEOUT = 500;

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * Return codes of indexOfDatagramEnd: -1 means no valid end where one was expected, -2 means
	 * the datagram is not complete yet.
	 */
	protected static final int INDEX_OF_END_NOT_FOUND = -1;
	protected static final int INDEX_OF_END_EOF = -2;

	/**
	 * With 0 or 1, writeCommand(byte[]) makes a single attempt; a value N above 1 allows N
	 * attempts.
	 */
	protected static final int DEFAULT_MAX_TIMEOUT_RETRY = 0;

	private Log log;
	private final Object responseLock = new Object();
	private ByteArrayOutputStream response;
	private InputStream in;
	private OutputStream out;
	private volatile boolean stopReading = false;
	private Thread readingThread;

	/**
	 * Read and written only while holding responseLock.
	 */
	private boolean waitingForResponse = false;

	private int bufferSize = DEFAULT_BUFFER_SIZE;
	private int maxTimeoutRetry = DEFAULT_MAX_TIMEOUT_RETRY;
	private long responseTimeout = DEFAULT_RESPONSE_TIMEOUT;

	protected BinaryProtocolImpl(Log logger) {
		this.log = logger;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public InputStream getInputStream() {
		return in;
	}

	public int getMaxTimeoutRetry() {
		return maxTimeoutRetry;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public long getResponseTimeout() {
		return responseTimeout;
	}

	public void run() {
		byte[] buffer = new byte[bufferSize];
		// bufferIndex is where the next datagram search starts. bufferEndIndex and
		// bufferStartReadingIndex mark the end of valid data, where the next read appends.
		int bufferStartReadingIndex = 0;
		int bufferEndIndex = 0;
		int bufferIndex = 0;

		while (!stopReading) {
			try {
				/*
				 * read data
				 */
				int readBytes = in.read(buffer, bufferStartReadingIndex,
						buffer.length - bufferStartReadingIndex);
				// A negative result is treated as a zero-byte read; the loop keeps polling until
				// stopReading is set.
				if (readBytes < 0) {
					// nothing read (end of stream or read timeout)
					readBytes = 0;
				}

				// any data in buffer???
				if (bufferEndIndex == bufferStartReadingIndex && readBytes == 0) {
					// Everything buffered was consumed and nothing new arrived, so start again at
					// the front.
					bufferStartReadingIndex = 0;
					bufferIndex = 0;
					bufferEndIndex = 0;
				}
				bufferEndIndex = bufferEndIndex + readBytes;
				bufferStartReadingIndex = bufferEndIndex;

				// buffer overflow protection:
				if (bufferEndIndex >= bufferSize - 100
						|| bufferStartReadingIndex >= bufferSize - 100) {
					// With the default size of 1024 this fires at 924 bytes and drops all buffered
					// data, including a partial datagram.
					bufferStartReadingIndex = 0;
					bufferIndex = 0;
					bufferEndIndex = 0;
					log
							.error("Input Buffer overflow!! fixed by hard reset of the buffer");
				}

				int datagramStartIndex = -1;
				int datagramEndIndex = -1;

				// Handles every complete datagram in the buffer. It stops on a missing start, an
				// incomplete datagram or an invalid end, leaving the rest for the next read.
				do {
					datagramStartIndex = indexOfDatagramStart(buffer,
							bufferIndex, bufferEndIndex);

					if (datagramStartIndex > -1) {
						datagramEndIndex = indexOfDatagramEnd(buffer,
								datagramStartIndex, bufferEndIndex);

						if (datagramEndIndex > -1) {
							handleDatagram(buffer, datagramStartIndex,
									datagramEndIndex);

							// reset bufferIndex for the next Datagram
							bufferIndex = datagramEndIndex + 1;

						} else if (datagramEndIndex == INDEX_OF_END_EOF) {
							// special handling when the end of the datagram was
							// not found so far...
							// it might be found in the following read, so we
							// have to buffer the data...
							// shift the buffer so the next round can still
							// compute the end of this datagram
							if (datagramStartIndex > 0) {
								// copy the datagram to the beginning of the
								// buffer
								int length = buffer.length - datagramStartIndex;
								// Moves the partial datagram to the front so its remainder can be
								// appended. Example: start 300, data end 340; the 40 bytes go to
								// 0..39 and the next read lands at 40.
								System.arraycopy(buffer, datagramStartIndex,
										buffer, 0, length);
								bufferIndex = 0;
								bufferStartReadingIndex = bufferStartReadingIndex
										- datagramStartIndex;
								bufferEndIndex = bufferStartReadingIndex;
							}
						} else {
							if (log.isTraceEnabled()) {
								log
										.trace("'run()' Could not find start of datagramm, increasing bufferIndex to : "
												+ bufferIndex);
							}
							// Advances the search offset by one byte. The do-while condition fails
							// for a negative end, so the search resumes on the next pass of the
							// outer loop.
							bufferIndex++; // try next byte after end index was
							// found to be -1
						}
					} else {
						// no start found:
						Arrays.fill(buffer, (byte) 0);
						// No start byte in the read data: the whole buffer is cleared and reading
						// starts over at index 0.
						bufferStartReadingIndex = 0;
						bufferIndex = 0;
						bufferEndIndex = 0;
					}
				} while (datagramStartIndex != -1 && datagramEndIndex > 0
						&& bufferIndex < buffer.length);
			} catch (IOException ex) {
				// Errors seen after stopReading() are ignored and the loop ends on the flag.
				// Otherwise the reader stops itself and reports through readingError.
				if (!stopReading) {
					log.error("runs during reading into", ex);
					stopReading();
					readingError(ex);
					return;
				}
			}
		}
		log.debug("Reader stopped");
	}

	public void setBufferSize(int bufferSize) {
		if (bufferSize < 1) {
			throw new IllegalArgumentException(
					"buffer size cannot be less then 1");
		}
		this.bufferSize = bufferSize;
	}

	public void setInputStream(InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("parameter in cannot be null");
		}
		this.in = in;
	}

	public void setMaxTimeoutRetry(int maxTimeoutRetry) {
		this.maxTimeoutRetry = maxTimeoutRetry;
	}

	public void setOutputStream(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("parameter out cannot be null");
		}
		this.out = out;
	}

	public void setResponseTimeout(long responseTimeout) {
		if (responseTimeout < 0) {
			throw new IllegalArgumentException(
					"setResponseTimeout() cannot be less then 0");
		}
		this.responseTimeout = responseTimeout;
	}

	protected void asyncResponse(byte[] msg) {
		if (log.isTraceEnabled()) {
			log.trace("asyncResponse() '" + ByteUtils.toString(msg) + "'");
		}
	}

	/**
	 * A responseTimeout of 0 disables the check regardless of the timeout argument.
	 */
	protected void checkTimeout(long commandStartTime, long timeout)
			throws BinaryProtocolTimeoutException {
		if (responseTimeout == 0) { // timeout deactivated!!!
			return;
		}
		long diff = System.currentTimeMillis() - commandStartTime;
		if (log.isTraceEnabled()) {
			log.trace("checkTimeout() diff: " + diff);
		}
		if (diff > timeout) {
			throw new BinaryProtocolTimeoutException("protocol timeout"
					+ " (command send at: " + commandStartTime + " timeout at: "
					+ timeout + ")");
		}
	}

	/**
	 * Runs on the reader thread. Unsolicited datagrams go straight to asyncResponse. Others
	 * complete the pending command only while writeCommand is waiting; otherwise they are treated
	 * as unsolicited too.
	 */
	protected void handleDatagram(byte[] buffer, int startIndex, int endIndex) {
		int length = endIndex - startIndex + 1;

		if (log.isTraceEnabled()) {
			log.trace("handleDatagram() '"
					+ ByteUtils.toString(buffer, startIndex, length) + "'"
					+ " '" + startIndex + "'" + "'" + endIndex + "'");
		}
		byte[] datagram = new byte[length];
		System.arraycopy(buffer, startIndex, datagram, 0, length);

		if (isAsyncResponse(datagram)) {
			if (log.isTraceEnabled()) {
				log.trace("handleDatagram() ' handling async response");
			}
			/*
			 * someone else is waiting for an answer
			 */
			asyncResponse(datagram);
		} else {
			/*
			 * write the response in the response Buffer
			 */
			synchronized (responseLock) {
				if (waitingForResponse) {
					if (log.isTraceEnabled()) {
						log.trace("handleDatagram() ' handling synchrone response");
					}
					/*
					 * someone else is waiting for an answer
					 */
					response.write(datagram, 0, datagram.length);
					// Wakes writeCommand, which then rechecks isResponseComplete.
					responseLock.notifyAll();
				} else {
					// the reader is not waiting for an answer, but got one
					// (beginning has been already yield by the reader...)
					if (log.isWarnEnabled()) {
						log.warn("unexpected asyncResponse read: "
								+ ByteUtils.toString(buffer));
					}
					asyncResponse(datagram);
				}
			}
		}
	}

	/**
	 * compute the index of the array <code>buffer</code> which marks the
	 * position of the end of the datagram
	 * 
	 * @param datagramStartIndex
	 *            index of the datagram start within the buffer
	 * @param endindex
	 *            index of the end of the data read into the buffer
	 */
	protected int indexOfDatagramEnd(byte[] buffer, int datagramStartIndex,
			int endindex) {
		// Default hooks: every offset is a start. Subclasses override both to find real frame
		// boundaries.
		return datagramStartIndex + endindex;
	}

	protected int indexOfDatagramStart(byte[] buffer, int offset, int endindex) {
		return offset;
	}

	protected boolean isAsyncResponse(byte[] datagram) {
		return false;
	}

	/**
	 * Checks whether a response is complete
	 * 
	 * @param command
	 *            the command which causes the response
	 * @param out
	 *            the bytes to check. the first bytes to check WILL be of the
	 *            command send
	 * @return true if the response is complete
	 */
	protected boolean isResponseComplete(byte[] command,
			ByteArrayOutputStream out) throws IllegalStateException {
		// Default: the first wakeup completes any response.
		if (this.response == null) {
			throw new IllegalStateException("no response buffer found");
		}
		// default: every response is complete
		return true;
	}

	/**
	 * invoked whenever reading error occur
	 */
	protected void readingError(IOException ex) {
	}

	protected void startReading() {
		if (in == null || out == null) {
			throw new IllegalStateException("set streams first");
		}

		stopReading = false;
		readingThread = new Thread(DefaultThreadGroup.getSharedInstance(),
				this, "readingThread");
		// Daemon, so the reader alone does not keep the JVM running.
		readingThread.setDaemon(true);
		readingThread.start();
	}

	protected void stopReading() {
		stopReading = true;
	}

	/**
	 * Only timeouts are retried; other IOExceptions propagate at once.
	 */
	protected byte[] writeCommand(byte[] cmd) throws IOException {
		int retryCounter = 0;
		while (true) {
			try {
				return writeCommand(cmd, responseTimeout);
			} catch (BinaryProtocolTimeoutException ex) {
				retryCounter++;
				if (retryCounter >= maxTimeoutRetry) {
					throw ex;
				}
			}
		}
	}

	/**
	 * executes a command and waits for the answer
	 * 
	 * @param cmd
	 *            the command
	 * @return the answer
	 */
	protected synchronized byte[] writeCommand(byte[] cmd, long timeout)
			throws IOException {
		// The method is synchronized, so only one command is in flight at a time. Each command
		// gets a fresh response buffer.
		response = new ByteArrayOutputStream();
		byte[] responseArr = null;
		synchronized (responseLock) {
			// The write happens while holding responseLock. The reader cannot store a reply, since
			// handleDatagram needs the lock, until waitingForResponse is set and wait() has
			// released the lock.
			out.write(cmd);
			out.flush();
			waitingForResponse = true;
			long commandStartTime = System.currentTimeMillis();

			if (log.isTraceEnabled()) {
				log.trace("writeCommand() '" + ByteUtils.toString(cmd) + "'");
			}

			boolean responseComplete = false;
			do {
				try {
					// wait(0) waits without limit. Every wakeup, spurious or not, rechecks
					// completeness, and a timeout surfaces through checkTimeout.
					responseLock.wait(timeout);
					responseArr = response.toByteArray();
					responseComplete = isResponseComplete(cmd, response);
					if (!responseComplete) {
						checkTimeout(commandStartTime, timeout);
					}
				} catch (InterruptedException ex) {
					// The pending state is cleared before rethrowing, so a late reply is handled
					// as unsolicited.
					waitingForResponse = false;
					response = null;
					throw new IOException(ex);
				} catch (IOException ex) {
					waitingForResponse = false;
					response = null;
					throw ex;
				}
			} while (!responseComplete);
			waitingForResponse = false;
		}
		// Read after the lock is released; the reader no longer writes here because
		// waitingForResponse is false.
		responseArr = response.toByteArray();
		response = null;
		return responseArr;
	}

	/**
	 * Used from the reader thread, for example for acknowledgements. writeCommand there would make
	 * the reader wait for a reply that only it can read.
	 */
	protected void writeCommandWithoutResponse(byte[] cmd) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("writeCommandWithoutResponse() '"
					+ ByteUtils.toString(cmd) + "'");
		}
		out.write(cmd);
		out.flush();
	}
}
