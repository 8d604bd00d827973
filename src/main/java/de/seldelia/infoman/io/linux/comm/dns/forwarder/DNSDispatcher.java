package de.seldelia.infoman.io.linux.comm.dns.forwarder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * <string>Usage:</string><br>
 * This is class represent a thread which receives a dns query<br>
 * and forwards it to the dns server
 * </p>
 * <p>
 * <strong>Attention:</strong><br>
 * This DNSResolver uses it own sockets for communication
 * </p>
 */
public class DNSDispatcher extends Thread {

	/**
	 * Compared with the number of free dispatcher threads to report that all of them are free
	 */
	private static int idCounter = 0;

	/**
	 * Receive timeout in milliseconds, shared by all dispatchers. Each ReceiveThread reads it at
	 * the start of every wait, so a change applies from the next send onwards.
	 */
	private static int timeout = 60000;

	/**
	 * Logger for this class.
	 */
	private static final Log log = LogFactory.getLog(DNSDispatcher.class);
	/**
	 * This field contains the maximum number of attempt before an exception is thrown
	 */
	private static int maxRetry;

	/**
	 * Guards threadCounter, which is shared by all dispatcher instances.
	 */
	private static final Object threadCountObj = new Object();

	/**
	 * Number of dispatcher threads currently waiting for a request
	 */
	private static int threadCounter = 0;
	/**
	 * This reference stores all parameters which are needed to create a DatagramSocket and answer the query<br>
	 * Received requests are forwarded to this instance
	 */
	private DNSForwarderServer fwServerInstance;

	/**
	 * This socket is used to communicate with the external dns servers
	 */
	private DatagramSocket externalSocket;

	/**
	 * Monitor used to wait for the receive thread
	 */
	private final Object waitObj = new Object();

	/**
	 * This reference stores the response packet which is received from the server<br>
	 * The packet is forwarded back to the client
	 */
	private DatagramPacket responsePacket;

	/**
	 * Thread receiving the responses of the external dns servers
	 */
	private ReceiveThread receiveThread;

	/**
	 * Set when the receive thread has been told to expect a response
	 */
	private boolean isNotified = false;

	/**
	 * Set to true while the thread is running; set to false by {@link DNSDispatcher#halt()}
	 */
	private boolean isRunning;

	/**
	 * This field stores an ID for this DNSResolver instance, taken from idCounter
	 */
	private int id = idCounter;

	/**
	 * This field stores the size of the buffer for the {@link DatagramPacket}<br>
	 * the value is taken from {@link DNSForwarderServer#getBufferSize()}
	 */
	private final int size = DNSForwarderServer.getBufferSize();

	/**
	 * This socket is used to communicate with the client
	 */
	private DatagramSocket localSocket;

	/**
	 * Set to true when a response has been received
	 */
	private boolean requestSuccessful;

	/**
	 * Address of the external dns server the current query has been sent to
	 */
	private volatile SocketAddress expectedServer;

	/**
	 * Transaction ID of the current query, or null if the query is too short to carry one
	 */
	private volatile byte[] expectedQueryId;

	/**
	 * Creates a new instance of a DNSResolver
	 * 
	 * @param localServerSocket
	 *            - bound socket on which client queries are received
	 * @param instance
	 *            - Instance
	 */
	public DNSDispatcher(final DatagramSocket localServerSocket, final DNSForwarderServer instance) {
		// On a SocketException the error is only logged, and every field assigned after the
		// failing line stays null.
		try {
			this.externalSocket = new DatagramSocket();
			this.receiveThread = new ReceiveThread(this);
			this.fwServerInstance = instance;
			this.localSocket = localServerSocket;
		} catch (SocketException ex) {
			DNSDispatcher.log.error("Runs into", ex); //$NON-NLS-1$	
		}
	}

	public static int getMaxRetry() {
		return DNSDispatcher.maxRetry;
	}

	public static int getTimeout() {
		return DNSDispatcher.timeout;
	}

	public static void setRetryCount(final int x) {
		DNSDispatcher.maxRetry = x;
	}

	/**
	 * Closes the datagram socket. This is a way to close the thread manually
	 */
	public void halt() {
		// Flags are cleared before the socket is closed, so the exception caused by closing is not
		// logged. startReceive then wakes the receive thread if it is waiting, so its loop can
		// end.
		this.isRunning = false;
		this.receiveThread.isRunning = false;
		this.externalSocket.close();
		this.receiveThread.startReceive();
	}

	/**
	 * This method contains thread's functionality
	 */
	public void run() {
		this.isRunning = true;
		this.receiveThread.start();
		while (this.isRunning) {
			try {
				// This thread counts as idle from here until a client query arrives.
				synchronized (DNSDispatcher.threadCountObj) {
					DNSDispatcher.threadCounter++;
					if (DNSDispatcher.threadCounter == DNSDispatcher.idCounter) {
						DNSDispatcher.log.info("All dispatcher threads free");
					}
				}
				// Waiting for request
				final DatagramPacket localPacket = new DatagramPacket(new byte[this.size], this.size);
				this.localSocket.receive(localPacket);
				synchronized (DNSDispatcher.threadCountObj) {
					DNSDispatcher.threadCounter--;
					if (DNSDispatcher.threadCounter == 0) {
						DNSDispatcher.log.info("Attention! No more dispatcher threads available!");
					}
				}
				// The first two bytes of a DNS message are the transaction ID, kept to match the
				// answer. For a packet shorter than 2 bytes the ID check is skipped.
				if (localPacket.getLength() >= 2) {
					final byte[] queryData = localPacket.getData();
					final int queryOffset = localPacket.getOffset();
					this.expectedQueryId = new byte[] { queryData[queryOffset], queryData[queryOffset + 1] };
				} else {
					this.expectedQueryId = null;
				}
				int retryCount = 0;
				final SocketAddress[] dns = this.fwServerInstance.getExternalDNS().getNSAddresses();
				// ask each server in turn; repeat up to maxRetry rounds, a negative maxRetry means unlimited
				while (dns.length > 0 && !this.requestSuccessful && (retryCount != DNSDispatcher.maxRetry || DNSDispatcher.maxRetry < 0)) {
					int dnsIndex = 0;
					do {
						this.expectedServer = dns[dnsIndex];
						this.receiveThread.startReceive();
						final DatagramPacket out = new DatagramPacket(localPacket.getData(), localPacket.getLength(), dns[dnsIndex]);
						// Sending and waiting happen under waitObj. wait() releases it, and
						// startResponse needs it, so the notify cannot arrive between the send and
						// the wait.
						synchronized (this.waitObj) {
							this.externalSocket.send(out);
							this.waitObj.wait();
						}
						if (!this.requestSuccessful) {
							dnsIndex++;
						}
					} while (!this.requestSuccessful && dnsIndex < dns.length);

					if (!this.requestSuccessful) {
						retryCount++;
					}
				}
				// Reached only with a non-negative maxRetry. For example, maxRetry 0 skips the
				// loop entirely and every query throws here.
				if ((DNSDispatcher.maxRetry >= 0) && (retryCount == DNSDispatcher.maxRetry) && !this.requestSuccessful) {
					throw new SocketTimeoutException("Request failed after " + retryCount + " attempts"); //$NON-NLS-1$ //$NON-NLS-2$ 
				}

				// With no servers nothing was sent, so the client gets no answer.
				if (dns.length == 0) {
					DNSDispatcher.log.error("No DNS found"); //$NON-NLS-1$				
					continue;
				}

				final SocketAddress client = localPacket.getSocketAddress();
				// responsePacket is written by the receive thread and is read only after wait()
				// has returned.
				final byte[] data = this.responsePacket.getData();
				final int length = this.responsePacket.getLength();

				this.localSocket.send(new DatagramPacket(data, length, client));

				this.requestSuccessful = false;
			} catch (Exception ex) {
				// Errors raised after halt() come from the closed sockets and are not logged.
				if (this.isRunning) {
					DNSDispatcher.log.error("Runs into ", ex); //$NON-NLS-1$	
				}
			}
		}
	}

	/**
	 * Sets the receive timeout used by all dispatchers.<br>
	 * The timeout is global and not instance related.
	 * 
	 * @param timeout
	 *            timeout in milliseconds 0 for infinite
	 */
	public static void setTimeout(final int timeout) {
		DNSDispatcher.timeout = timeout;
	}

	/**
	 * Checks whether a received packet is the answer of the queried server to the current query
	 * 
	 * @param response
	 *            received packet
	 * @return true if sender and transaction ID match the current query
	 */
	private boolean isExpectedResponse(final DatagramPacket response) {
		// Each volatile field is read once into a local, so both checks use the same value.
		// Requiring the queried server's address and the query's ID drops late answers and packets
		// from other hosts.
		final SocketAddress server = this.expectedServer;
		if (server == null || !server.equals(response.getSocketAddress())) {
			return false;
		}
		final byte[] queryId = this.expectedQueryId;
		if (queryId == null) {
			return true;
		}
		if (response.getLength() < 2) {
			return false;
		}
		final byte[] data = response.getData();
		final int offset = response.getOffset();
		return data[offset] == queryId[0] && data[offset + 1] == queryId[1];
	}

	/**
	 * Notifies the waitObj object that the response has come back correctly
	 */
	private void startResponse() {
		synchronized (this.waitObj) {
			this.waitObj.notify();
		}
	}

	/**
	 * <p>
	 * <string>Usage:</string><br>
	 * This is a helper thread for {@link DNSDispatcher#run()}
	 * </p>
	 */
	private static class ReceiveThread extends Thread {

		/**
		 * Monitor used to signal that a response is expected
		 */
		private final Object expectResponse;

		/**
		 * Stores the main DNSResolver instance
		 */
		private final DNSDispatcher owner;

		/**
		 * Set to true while the thread is executing, otherwise false
		 * 
		 * @see ReceiveThread#run()
		 */
		private volatile boolean isRunning;

		/**
		 * Default constructor
		 * 
		 * @param dnsr
		 *            instance of the main DNSResolver class
		 */
		private ReceiveThread(final DNSDispatcher dnsr) {
			super();
			this.owner = dnsr;
			this.expectResponse = new Object();
		}

		/**
		 * This method contains ReceiveThread's functionality.
		 * 
		 * @see java.lang.Runnable#run() run()
		 */
		public void run() {
			this.isRunning = true;
			while (isRunning) {
				try {
					synchronized (this.expectResponse) {
						// isNotified covers a startReceive that ran before this thread reached
						// wait(); without it that notify would be lost and the dispatcher would
						// wait for good.
						if (!this.owner.isNotified) {
							this.expectResponse.wait();
						}
						this.owner.isNotified = false;
					}

					final int receiveTimeout = DNSDispatcher.timeout;
					this.owner.externalSocket.setSoTimeout(receiveTimeout);
					// The deadline caps the total wait across all discarded packets. For example,
					// with a timeout of 60000 ms, an unrelated packet after 20000 ms leaves 40000
					// ms.
					final long deadline = System.currentTimeMillis() + receiveTimeout;
					do {
						// A timeout of 0 sets no deadline, and an SO_TIMEOUT of 0 blocks without
						// limit.
						if (receiveTimeout > 0) {
							final long remaining = deadline - System.currentTimeMillis();
							if (remaining <= 0) {
								throw new SocketTimeoutException("Receive timed out"); //$NON-NLS-1$
							}
							// remaining is never more than receiveTimeout, so it fits in an int.
							this.owner.externalSocket.setSoTimeout((int) remaining);
						}
						this.owner.responsePacket = new DatagramPacket(new byte[this.owner.size], this.owner.size);
						this.owner.externalSocket.receive(this.owner.responsePacket);
					} while (!this.owner.isExpectedResponse(this.owner.responsePacket));
					this.owner.requestSuccessful = true;

				} catch (Exception ex) {
					if (this.isRunning) {
						DNSDispatcher.log.error("Runs into ", ex); //$NON-NLS-1$	
						this.owner.requestSuccessful = false;
					}
				} finally {
					// Runs after success, timeout and error alike, so the dispatcher's wait()
					// always returns.
					this.owner.startResponse();
				}
			}
		}

		/**
		 * This method notifies the "expectResponse" object that the server can write now
		 */
		private void startReceive() {
			synchronized (this.expectResponse) {
				this.expectResponse.notify();
				// The flag is set under the same lock that run() checks, so the signal is seen
				// even if the thread is not yet waiting.
				this.owner.isNotified = true;
			}
		}
	}

}
