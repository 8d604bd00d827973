/*
 * Sends a batch of events as one UDP datagram, waits for the matching acknowledgement and
 * retransmits on timeout. init reads ports, limits and timeout bounds from the configuration,
 * opens the socket and starts a daemon thread that runs receivePackets. send needs init first,
 * since the formats, socket and endpoint are set there. The two threads meet on this object's
 * monitor: the receiver stores the parsed ACK id and response and calls notifyAll, and send waits
 * until the id equals its event id or the retransmission timeout elapses. The reply is cut into
 * per-event parts at newline-plus-27 markers.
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
	 * Process-wide instance returned by getSharedInstance.
	 */
	private static final UDPEventSender sharedInstance = new UDPEventSender();

	public static UDPEventSender getSharedInstance() {
		return sharedInstance;
	}

	private static final byte[] responsePrefix = { '\n', 27 };

	/**
	 * Numbers receiver threads for their names; it is incremented under the class lock in the
	 * UDPReceiver constructor.
	 */
	private static int udpPacketReceiverInstanceCounter = 0;

	/**
	 * Returns the first index at or after from where pattern starts, or -1. A from outside 0 to
	 * src.length - 1 throws, so an empty src always throws.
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
		int patternIndex = 0;
		for (int index = from; index < src.length; index++) {
			if (src[index] == pattern[patternIndex]) {
				if (patternIndex >= pattern.length - 1) {
					return index - patternIndex;
				} else {
					patternIndex++;
				}
			} else {
				if (src[index] == pattern[0]) {
					patternIndex = 1;
				} else {
					patternIndex = 0;
				}
			}
		}
		return -1;
	}

	/**
	 * Supplies the timeout for each attempt. It is given the measured round trip on success, or
	 * told of a timeout on a miss; its bounds come from the vj.min and vj.max settings.
	 */
	private final VanJacobsen vanJacobsen = new VanJacobsen();
	private RTSEndpoint rtsEndpoint;
	private int destinationPort;
	private int sourcePort;
	private int receiveBufferLength;
	private int retry;
	private int mtu;
	
	private DatagramSocket socket;
	private UDPReceiver udpReceiver;
	private Thread udpReceiverThread;
	private RequestPayloadFormat requestPayloadFormat;
	private ResponsePayloadFormat responsePayloadFormat;
	
	/**
	 * Last ACK id seen by the receiver thread, 0 meaning none yet for the current attempt. This
	 * field and receivedResponse are read and written only while holding this object's monitor.
	 */
	protected long receivedACK;
	protected byte[] receivedResponse;

	/**
	 * Only the first call configures: once a receiver exists, the call returns without reading the
	 * new endpoint or configuration. Each setting is trimmed and passed to Integer.parseInt, so a
	 * missing key throws NullPointerException and a non-number throws NumberFormatException.
	 */
	public void init(final RTSEndpoint rtsEndpoint, final Properties configuration) throws IOException {
		log.trace("init()");
		if (udpReceiver != null) {
			log.trace("UDP Receiver already initialized");
			return;
		}
		if (socket != null) {
			socket.close();
		}
		this.rtsEndpoint = rtsEndpoint;
		destinationPort = rtsEndpoint.getUdpDestinationPort();
		sourcePort = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.sourcePort").trim());
		receiveBufferLength = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.receiveBufferLength").trim());
		retry = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.retry").trim());
		mtu = Integer.parseInt(configuration.getProperty("network.event.protocol.udp.mtu").trim());
		vanJacobsen.setMinRTO(Integer.parseInt(configuration.getProperty("network.event.protocol.udp.vj.min").trim()));
		vanJacobsen.setMaxRTO(Integer.parseInt(configuration.getProperty("network.event.protocol.udp.vj.max").trim()));
		requestPayloadFormat = new ASCIIRequestPayloadFormat();
		responsePayloadFormat = new ASCIIResponsePayloadFormat();
		// A negative source port lets the system pick a free local port.
		if (sourcePort < 0) {
			socket = new DatagramSocket();
		} else {
			socket = new DatagramSocket(sourcePort);
		}
		startUDPreceiverThread();
		log.trace("init() - done");
	}

	public byte[][] send(final List payloads) throws IOException {
		final byte[] payload = requestPayloadFormat.format(payloads);
		// The whole formatted batch must fit in one datagram of at most mtu bytes.
		if (payload.length > mtu) {
			throw new UDPoverstepMTUException("payload exceed maximum transfer unit");
		}
		final long eventId = requestPayloadFormat.extractEventId(payload);
		int retransmissionCounter = 0;
		byte[] response = null;
		boolean successful = false;
		int timeout;
		long rto;
		long startTime;
		
		try {
			final DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getByName(rtsEndpoint.getHost()), destinationPort);
			// Each pass is one transmission. With retry = 3 at most three datagrams are sent, and
			// at least one is sent even if retry is 0 or less.
			do {
				timeout = vanJacobsen.getRTO();
				rto = timeout;
				// Clearing the ACK and sending while holding the monitor means the receiver cannot
				// store and notify until wait releases it, so a fast reply is not missed.
				synchronized (this) {
					receivedACK = 0;
					startTime = System.currentTimeMillis();
					if (log.isTraceEnabled()) {
						log.trace(new StringBuffer().append("send event: ").append(eventId).append(", ").append(packet.getLength()).append(" bytes and waiting for ack").toString());
					}
					receivedResponse = null;
					socket.send(packet);
					wait(timeout);
				}

				// wait for the matching ACK until the timeout has elapsed
				long r;
				// wait can return early on a wrong ACK or a spurious wakeup, so the loop rechecks
				// and waits only for the rest of the timeout. Example: with a 500 ms timeout and a
				// wrong ACK at 120 ms, it waits a further 380 ms.
				do {
					synchronized (this) {
						r = System.currentTimeMillis() - startTime;
						if (receivedACK == eventId) {
							rto = r;
							response = receivedResponse;
							successful = true;
						} else if (receivedACK == 0) {
							log.trace("wakeup, no ACK within timeout");
						} else if (log.isTraceEnabled()) {
							log.trace(new StringBuffer().append("wakeup, wrong ACK received. expected: ").append(eventId).append(" received: ").append(receivedACK).toString());
						}
						if (!successful && r < timeout) {
							// wait again and recheck
							wait(timeout - r);
						}
					}
				} while (!successful && r < timeout);

				if (successful) {
					if (log.isTraceEnabled()) {
						log.trace(new StringBuffer().append("ack received, r: ").append(rto).append(", response: ").append(response.length).append(" byte").toString());
					}
					// On success the measured elapsed time, not the timeout, is passed back as the
					// round-trip sample.
					vanJacobsen.getRTO((int) rto);
				} else {
					retransmissionCounter++;
					if (log.isWarnEnabled()) {
						log.warn(new StringBuffer().append("timeout!!! retransmission: ").append(retransmissionCounter).toString());
					}
					// A miss is reported before the next pass asks for a new timeout.
					vanJacobsen.timeout();
				}
			} while (!successful && retransmissionCounter < retry);
		} catch (Throwable ex) {
			// Any failure, such as an unknown host or an interrupted wait, is only logged here and
			// then surfaces below as IOException("timeout").
			log.error("runs into", ex);
		}

		if (!successful) {
			throw new IOException("timeout");
		}

		return splitMultiEventResponse(response);
	}

	/**
	 * Unlike the HTTP sender, this keeps the bytes before the first marker as the first part,
	 * which is an empty array if the marker is at index 0. A response with no marker is returned
	 * whole as a single part. Example: h,'\n',27,A gives {h} and {A}.
	 */
	public byte[][] splitMultiEventResponse(final byte[] response) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer().append("splitMultiEventResponse() response: ").append(ByteUtils.toString(response)).toString());
		}
		final Collection responsesList = new ArrayList();
		int index = -1;
		int start = -1;
		do {
			index = indexOf(response, responsePrefix, index + 1);
			if (start == -1) {
				if (index > -1) {
					final byte[] singleResponse = new byte[index];
					System.arraycopy(response, 0, singleResponse, 0, singleResponse.length);
					responsesList.add(singleResponse);
				}
				start = index;
			} else if (start > -1) {
				final byte[] singleResponse;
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
		if (responsesList.size() == 0) {
			responsesList.add(response);
		}
		final byte[][] responses = new byte[responsesList.size()][];
		final Iterator it = responsesList.iterator();
		index = 0;
		while (it.hasNext()) {
			responses[index] = (byte[]) it.next();
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("splitMultiEventResponse() splited response: ").append(ByteUtils.toString(responses[index])).toString());
			}
			index++;
		}
		return responses;
	}

	/**
	 * Runs on the receiver thread until its UDPReceiver is stopped; one buffer of
	 * receiveBufferLength bytes is allocated once and reused for every datagram.
	 */
	protected void receivePackets(final UDPReceiver receiver) {
		final DatagramPacket packet;
		try {
			final byte[] buffer = new byte[receiveBufferLength];
			packet = new DatagramPacket(buffer, buffer.length);
			log.debug("Receiver: started");
		} catch (Throwable ex) {
			log.fatal("Receiver: runs during initializing packet receiver thread into", ex);
			return;
		}
		do {
			try {
				log.trace("Receiver: waiting for packet");
				// receive shrinks the packet length to the last datagram's size, so it is reset
				// each time; otherwise later datagrams would be cut to that size.
				packet.setLength(receiveBufferLength);
				socket.receive(packet);
				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer().append("Receiver: received: ").append(packet.getLength()).append(" bytes. data.length: ").append(packet.getData().length).append(" offset: ").append(
							packet.getOffset()).toString());
				}
				responsePayloadFormat.parse(packet.getData(), packet.getLength());
				final long id = responsePayloadFormat.getEventId();
				// A negative id from the response format marks a packet it could not match to an
				// event; such packets wake no waiting sender.
				if (id < 0) { // unknown ack
					if (log.isErrorEnabled()) {
						log.error(new StringBuffer("Receiver: unkown packet received, ACK: ").append(id).append(", ").append(packet.getLength()).append(" bytes.").toString());
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace(new StringBuffer("Receiver: ACK received: ").append(id).append(", ").append(packet.getLength()).append(" bytes.").toString());
					}
					// Publishing under the monitor and notifying all waiters wakes the sending
					// thread, which then compares the id with its own.
					synchronized (this) {
						receivedACK = id;
						receivedResponse = responsePayloadFormat.getResponse();
						notifyAll();
					}
				}
			} catch (Throwable ex) {
				// Errors are logged only while the receiver is running. The stop flag is checked
				// only after receive returns or throws, so a blocked receive keeps the thread
				// alive until the next datagram or socket error.
				if (!receiver.isStoped()) {
					log.error("Receiver: runs during receiving into", ex);
				}
			}
		} while (!receiver.isStoped());
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("Receiver: stoped; Thread: ").append(Thread.currentThread().getName()).toString());
		}
	}

	/**
	 * Makes the receiver a daemon thread so it does not keep the JVM alive; it is named "UDP
	 * Receiver-" plus its instance number.
	 */
	protected void startUDPreceiverThread() {
		udpReceiver = new UDPReceiver();
		udpReceiverThread = new Thread(DefaultThreadGroup.getSharedInstance(), udpReceiver, new StringBuffer("UDP Receiver-").append(udpReceiver.getInstanceNumber()).toString());
		udpReceiverThread.setDaemon(true);
		udpReceiverThread.start();
	}

	/**
	 * run passes this object to receivePackets so that the loop can poll the stop state; stop only
	 * sets that flag.
	 */
	protected class UDPReceiver implements Runnable {
		private final int instanceNumber;
		private boolean stoped;

		UDPReceiver() {
			// The class lock keeps instance numbers distinct when receivers are created
			// concurrently.
			synchronized (UDPEventSender.class) {
				instanceNumber = udpPacketReceiverInstanceCounter;
				udpPacketReceiverInstanceCounter++;
			}
		}

		public int getInstanceNumber() {
			return instanceNumber;
		}

		public boolean isStoped() {
			return stoped;
		}

		public void run() {
			UDPEventSender.this.receivePackets(this);
		}

		public void stop() {
			stoped = true;
		}
	}
}
