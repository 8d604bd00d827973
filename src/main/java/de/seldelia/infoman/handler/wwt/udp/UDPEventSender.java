/*
 * Sends a formatted batch of events as one UDP datagram and waits for an acknowledgement carrying
 * the same event id, resending on timeout. A daemon receiver thread reads every incoming datagram,
 * parses it, and stores the acknowledged id and response under this object's monitor before
 * calling notifyAll; send waits on that same monitor. init must run before send, since it reads
 * the configuration, opens the socket, creates the payload formats and starts the receiver. Wait
 * times come from the VanJacobsen object, which is given each measured round trip and told about
 * each timeout.
 */
package de.seldelia.infoman.handler.wwt.udp;

import de.seldelia.infoman.handler.rts.RTSEndpoint;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.util.config.VanJacobsen;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UDPEventSender {
	private static final Log log = LogFactory.getLog(UDPEventSender.class);
	/**
	 * One shared sender, created at class load.
	 */
	private static final UDPEventSender sharedInstance = new UDPEventSender();

	private static final byte[] responsePrefix = new byte[] { '\n', 0x1b };

	/**
	 * Numbers receiver threads for their names; read and incremented only while holding the class
	 * lock.
	 */
	private static int udpPacketReceiverInstanceCounter = 0;

	public static UDPEventSender getSharedInstance() {
		return sharedInstance;
	}

	/**
	 * @return -1 if byte array src doesn't contain pattern
	 */
	public static int indexOf(final byte[] src, final byte[] pattern, final int from) {
		if (src == null || pattern == null) {
			throw new IllegalArgumentException("byte array and pattern can't be null");
		}

		if (from > src.length - 1 || from < 0) {
			throw new IllegalArgumentException("search index must be less than byte array size and greater than 0");
		}

		if (pattern.length == 0) {
			throw new IllegalArgumentException("pattern can't be empty");
		}

		int index = 0;

		for (int i = from; i < src.length; i++) {
			if (src[i] == pattern[index]) {
				if (index >= pattern.length - 1) {
					return i - index;
				}

				index++;
			} else if (src[i] == pattern[0]) {
				index = 1;
			} else {
				index = 0;
			}
		}

		return -1;
	}

	private final VanJacobsen vanJacobsen = new VanJacobsen();

	/**
	 * receivedResponse and receivedACK are written by the receiver thread and read by send, always
	 * under synchronized(this).
	 */
	protected byte[] receivedResponse;
	protected long receivedACK;

	private DatagramSocket socket;
	private String destinationHost;
	private int destinationPort;

	private RequestPayloadFormat requestPayloadFormat;

	private ResponsePayloadFormat responsePayloadFormat;
	private Thread udpReceiverThread;

	private UDPReceiver udpReceiver;

	private int receiveBufferLength;
	private int retry;
	private int mtu;
	private int sourcePort;

	/**
	 * This class implements the frame for the packet receiver thread.
	 *
	 */
	protected class UDPReceiver implements Runnable {
		private boolean stoped;
		private final int instanceNumber;

		UDPReceiver() {
			synchronized (UDPEventSender.class) {
				this.instanceNumber = udpPacketReceiverInstanceCounter;
				udpPacketReceiverInstanceCounter++;
			}
		}

		public int getInstanceNumber() {
			return this.instanceNumber;
		}

		public boolean isStoped() {
			return this.stoped;
		}

		public void run() {
			receivePackets(this);
		}

		public void stop() {
			this.stoped = true;
		}
	}

	/**
	 * inits the UDP packet sender. Inits only once; later calls return immediately.
	 *
	 * @param rtsEndpoint
	 * @param configuration
	 * @throws IOException
	 */
	public void init(final RTSEndpoint rtsEndpoint, final Properties configuration) throws IOException {
		final String methodName = "init()";

		log.trace(methodName);

		// An existing receiver means settings from a later configuration are ignored.
		if (this.udpReceiver != null) {
			log.trace("UDP Receiver already initialized");

			return;
		}

		if (this.socket != null) {
			this.socket.close();
		}

		this.destinationHost = rtsEndpoint.getHost();
		this.destinationPort = rtsEndpoint.getUdpDestinationPort();
		// Every one of these keys must be present; a missing one makes trim() throw
		// NullPointerException before the socket is opened.
		this.sourcePort = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.sourcePort").trim());
		this.receiveBufferLength = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.receiveBufferLength").trim());
		this.retry = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.retry").trim());
		this.mtu = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.mtu").trim());
		this.vanJacobsen.setMinRTO(Integer.parseInt(configuration.getProperty("network.event.protocol.udp.vj.min").trim()));
		this.vanJacobsen.setMaxRTO(Integer.parseInt(configuration.getProperty("network.event.protocol.udp.vj.max").trim()));

		this.requestPayloadFormat = new ASCIIRequestPayloadFormat();
		this.responsePayloadFormat = new ASCIIResponsePayloadFormat();

		// A negative source port binds to any free local port.
		if ((this.sourcePort < 0)) {
			this.socket = new DatagramSocket();
		} else {
			this.socket = new DatagramSocket(this.sourcePort);
		}

		this.startUDPreceiverThread();

		log.trace(String.format("%s - done", methodName));
	}

	public byte[][] send(final List payloads) throws IOException {
		final byte[] payload = this.requestPayloadFormat.format(payloads);

		// Oversized payloads are rejected before anything is sent.
		if (payload.length > this.mtu) {
			throw new UDPoverstepMTUException("payload exceed maximum transfer unit");
		}

		final long eventId = this.requestPayloadFormat.extractEventId(payload);

		byte[] response = null;
		boolean successful = false;
		try {
			final DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getByName(this.destinationHost), this.destinationPort);

			int retransmissionCounter = 0;
			// Attempts run until an ack matches or retry attempts have failed; with retry 3 at
			// most 3 datagrams go out, and with retry 0 or less still one.
			do {
				final int timeout = this.vanJacobsen.getRTO();
				long rto = timeout;
				final long startTime;

				// Clearing the ack, sending and starting the wait under one lock means the
				// receiver cannot record an ack before this thread is waiting, so a fast reply is
				// not missed.
				synchronized (this) {
					this.receivedACK = 0;

					startTime = System.currentTimeMillis();

					if (log.isTraceEnabled()) {
						log.trace(String.format("send event: %d, %d bytes and waiting for ack", eventId, packet.getLength()));
					}

					this.receivedResponse = null;

					this.socket.send(packet);

					this.wait(timeout);
				}

				long duration;
				// wait can return early on a wrong ack or a spurious wakeup, so the check repeats
				// for the remaining time; with a 500 ms timeout and a wrong ack at 200 ms it waits
				// 300 ms more.
				do {
					synchronized (this) {
						duration = System.currentTimeMillis() - startTime;

						if (this.receivedACK == eventId) {
							successful = true;
							rto = duration;
							response = this.receivedResponse;
						} else {
							if (this.receivedACK == 0) {
								log.trace("wakeup, no ACK within timeout");
							} else if (log.isTraceEnabled()) {
								log.trace(String.format("wakeup, wrong ACK received. expected: %d received: %d", eventId, this.receivedACK));
							}
						}

						if (!successful && (duration < timeout)) {
							this.wait(timeout - duration);
						}
					}
				} while (!successful && (duration < timeout));

				if (successful) {
					if (log.isTraceEnabled()) {
						log.trace(String.format("ack received, r: %d, response: %d byte", rto, response == null ? 0 : response.length));
					}

					// The measured duration, not the timeout used, is passed back as the
					// round-trip sample.
					this.vanJacobsen.getRTO((int) rto);
				} else {
					retransmissionCounter++;

					if (log.isWarnEnabled()) {
						log.warn(String.format("timeout!!! retransmission: %d", retransmissionCounter));
					}

					this.vanJacobsen.timeout();
				}
			} while (!successful && (retransmissionCounter < this.retry));
		} catch (final Throwable ex) {
			log.error("runs into", ex);
		}

		if (!successful) {
			throw new IOException("timeout");
		}

		// An ack without a response body gives an empty result.
		if (response == null) {
			return new byte[0][];
		}

		return this.splitMultiEventResponse(response);
	}

	public byte[][] splitMultiEventResponse(final byte[] response) {
		if (log.isTraceEnabled()) {
			log.trace(String.format("splitMultiEventResponse() response: %s", ByteUtils.toString(response)));
		}

		int start = -1;
		int index = -1;

		final Collection responsesList = new ArrayList();

		do {
			index = indexOf(response, responsePrefix, index + 1);

			if (start == -1) {
				// Unlike the HTTP sender, bytes before the first marker are kept as their own
				// element; a reply starting with the marker yields an empty first element.
				if (index > -1) {
					final byte[] singleResponse = new byte[index];
					System.arraycopy(response, 0, singleResponse, 0, singleResponse.length);
					responsesList.add(singleResponse);
				}

				start = index;
			} else if (start > -1) {
				byte[] singleResponse;

				if (index > -1) {
					singleResponse = new byte[index - start - responsePrefix.length];
				} else {
					singleResponse = new byte[response.length - start - responsePrefix.length];
				}

				System.arraycopy(response, start + responsePrefix.length, singleResponse, 0, singleResponse.length);
				responsesList.add(singleResponse);
				start = index;
			}
		} while (index > -1);

		// A reply with no marker is returned whole as the single element.
		if (responsesList.size() == 0) {
			responsesList.add(response);
		}

		final byte[][] responses = new byte[responsesList.size()][];

		final Iterator it = responsesList.iterator();

		index = 0;
		while (it.hasNext()) {
			responses[index] = (byte[]) (byte[]) it.next();

			if (log.isTraceEnabled()) {
				log.trace(String.format("splitMultiEventResponse() splited response: %s", ByteUtils.toString(responses[index])));
			}

			index++;
		}

		return responses;
	}

	protected void receivePackets(final UDPReceiver receiver) {
		DatagramPacket packet;

		byte[] buffer;
		try {
			// One buffer and packet serve every receive for the thread's lifetime.
			buffer = new byte[this.receiveBufferLength];
			packet = new DatagramPacket(buffer, buffer.length);

			log.debug("Receiver: started");
		} catch (final Throwable ex) {
			log.fatal("Receiver: runs during initializing packet receiver thread into", ex);

			return;
		}

		do {
			try {
				log.trace("Receiver: waiting for packet");

				// receive shrinks the packet length to the last datagram's size, so it is reset to
				// the full buffer each time.
				packet.setLength(receiveBufferLength);

				this.socket.receive(packet);

				if (log.isTraceEnabled()) {
					log.trace(String.format("Receiver: received: %d bytes. data.length: %d offset: %d", packet.getLength(), packet.getData().length, packet.getOffset()));
				}

				this.responsePayloadFormat.parse(packet.getData(), packet.getLength());

				final long id = this.responsePayloadFormat.getEventId();

				// A negative id marks a datagram the format could not recognise; it is logged and
				// does not wake send.
				if (id < 0) {
					if (log.isErrorEnabled()) {
						log.error(String.format("Receiver: unkown packet received, ACK: %d, %d bytes.", id, packet.getLength()));
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace(String.format("Receiver: ACK received: %d, %d bytes.", id, packet.getLength()));
					}

					synchronized (this) {
						this.receivedACK = id;
						this.receivedResponse = this.responsePayloadFormat.getResponse();

						this.notifyAll();
					}
				}
			} catch (final Throwable ex) {
				// Errors after stop() are expected and not logged.
				if (!receiver.isStoped()) {
					log.error("Receiver: runs during receiving into", ex);
				}
			}
		} while (!receiver.isStoped());

		if (log.isTraceEnabled()) {
			log.trace(String.format("Receiver: stoped; Thread: %s", Thread.currentThread().getName()));
		}
	}

	protected void startUDPreceiverThread() {
		this.udpReceiver = new UDPReceiver();

		this.udpReceiverThread = new Thread(DefaultThreadGroup.getSharedInstance(), this.udpReceiver, "UDP Receiver-" + this.udpReceiver.getInstanceNumber());
		// Daemon, so this thread does not keep the JVM running.
		this.udpReceiverThread.setDaemon(true);

		this.udpReceiverThread.start();
	}
}
