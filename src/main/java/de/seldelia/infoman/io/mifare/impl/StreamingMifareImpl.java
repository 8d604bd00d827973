/*
 * Drives a card reader over a length-prefixed binary protocol, turning card-number messages into
 * listener callbacks and keeping the reader configured and watched. init(Properties) reads
 * hardware and firmware data into readerInfo, then schedules a timer task that compares the
 * reader's RF and scan blocks with the wanted ones, writes any differences and resets the reader.
 * start() begins reading and starts two threads: one sends an alive command every ten seconds and
 * notifies aliveLock when the fixed alive reply returns, the other waits on aliveLock and reports
 * alive or error to listeners. Card-number messages handed to asyncResponse are reassembled,
 * converted to a serial string and suppressed when repeated within lastCardInFieldIgnoreTime. Most
 * outgoing frames get a CRC-16 from appendCrcChecksum, which overwrites their last two bytes.
 */
package de.seldelia.infoman.io.mifare.impl;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.impl.BinaryProtocolImpl;
import de.seldelia.infoman.io.mifare.Mifare;
import de.seldelia.infoman.io.mifare.MifareAdapterListener;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mifare card reader connected through a streaming binary protocol.
 */
public class StreamingMifareImpl extends BinaryProtocolImpl implements Mifare {

	/**
	 * Configuration for the Antenna Settings in the Card Reader.
	 */
	protected static final String		MIFARE_ANTENNA_SETTINGS					= "mifare.antenna.settings";

	/**
	 * Indices 0 to 7 of the reader's configuration blocks as accepted by getReaderConfig;
	 * configureCardType reads only blocks 3 and 7.
	 */
	private static final int			CARDREADER_CONFIG_0						= 0x00; // True: Remove all tags after reporting, false remove tags only after timeout
	private static final int			CARDREADER_CONFIG_1						= 0x01; // True ACK, False No ACK

	private static final int			CARDREADER_CONFIG_2						= 0x02; // Type of Cardreader and compatibility

	private static final int			CARDREADER_CONFIG_3						= 0x03; // Receive and Send Config RF Interface

	private static final int			CARDREADER_CONFIG_4						= 0x04; // Enable /Disable Poll Scanmode + Antenna settings + Continuous Scan
	private static final int			CARDREADER_CONFIG_5						= 0x05; // Options for RF Interface

	private static final int			CARDREADER_CONFIG_6						= 0x06; // Options for Multi Tag mode

	private static final int			CARDREADER_CONFIG_7						= 0x07; // Card Poller configuration for second LPC Interface

	/**
	 * The whole six-byte reply, compared byte for byte by writeCommand(byte[],byte[]) after the
	 * reset command; any other reply raises a RuntimeException.
	 */
	private static final byte[]		expectedCpuResetResponse					= new byte[] {
			0x06,
			0x00,
			0x63,
			0x00,
			(byte) 0x86,
			0x07 };

	/**
	 * Runs ConfigureCardTask, which cancels this whole timer after the first configuration run
	 * that ends without an exception.
	 */
	private final Timer					timer										= new Timer();

	/**
	 * The Static Logger Instance for this Control Class
	 */
	static final Log						log										= LogFactory
																								       .getLog(StreamingMifareImpl.class);

	/**
	 * Filled by parseGetReaderInfo_HardAndFirmwareInformation with revision, type and buffer-size
	 * strings; getReaderInfo returns this object itself, not a copy.
	 */
	protected final Properties			readerInfo									= new Properties();

	/**
	 * Serial of the last card seen; asyncResponse compares it together with
	 * lastCardInFieldTimestamp to suppress repeated reports of the same card.
	 */
	protected String						lastCardInFieldSN							= "";

	
	/**
	 * Loop flag for the alive-sending thread; stopAliveWatcher clears it so both threads leave
	 * their loops and errors raised during shutdown are not logged.
	 */
	boolean									aliveWatcherEnabled						= true;
	/**
	 * Monitor shared by both alive threads: the sender notifies it on a good alive reply,
	 * AliveWatcher waits on it with aliveInterval as timeout, and stopAliveWatcher notifies it to
	 * wake the watcher.
	 */
	final Object							aliveLock									= new Object();

	/**
	 * Static, so it holds the task of the most recent init call across all instances of this
	 * class.
	 */
	private static ConfigureCardTask	configureCardTimerTask;

	/**
	 * Listeners called through notifyListeners; Vector methods are synchronized.
	 */
	private final Vector					eventListeners								= new Vector();

	AliveWatcher							aliveWatcher;

	/**
	 * Optional; configureCardType posts its event only when this is set.
	 */
	private EventQueue					eventQueue;

	// Reading the different DevTypes
	private final Properties			readerTypes									= new Properties();

	/**
	 * One of none, lower or upper, enforced by setCredentialConversion and applied to every serial
	 * in asyncResponse.
	 */
	private String							credentialConversion						= "none";

	/**
	 * Thread that sends the alive command; stopAliveWatcher interrupts and joins it.
	 */
	private Thread							aliveThread;

	/**
	 * Thirteen-byte frame that the alive thread sends as stored; it does not pass through
	 * appendCrcChecksum.
	 */
	final byte[]						aliveCommand								= new byte[] {
			0x0D,
			(byte) 0xFF,
			0x71,
			0x00,
			0x04,
			0x00,
			0x00,
			0x00,
			0x02,
			0x00,
			0x00,
			0x0E,
			(byte) 0x1E };

	/**
	 * Sent through writeCommand(byte[],byte[]), where appendCrcChecksum overwrites the last two
	 * stored bytes with the checksum before sending.
	 */
	private final byte[]				cpuResetCommand								= new byte[] {
			0x05,
			0x00,
			0x63,
			0x13,
			0x51							};

	// Alive Check
	final byte[]						expectedAliveResponse					= new byte[] {
			0x06,
			0x00,
			0x71,
			0x00,
			(byte) 0xA7,
			(byte) 0xA1							};

	/**
	 * Reply that writeCommand(byte[],byte[]) requires after each configuration write in
	 * configureCardType; a mismatch throws, and the timer task tries again 30 s later.
	 */
	private final byte[]				expectedConfigurationResponse				= new byte[] {
			0x06,
			0x00,
			(byte) 0x81,
			0x00,
			(byte) 0xAF,
			(byte) 0xDD							};

	/**
	 * Template for reading one configuration block; getReaderConfig rewrites index 3 in place,
	 * while appendCrcChecksum puts the checksum only into the byte array it returns.
	 */
	private final int[]				getCardreaderConfig						= new int[] { 0x06,
			0xFF,
			0x80,
			0x80,
			0xAA,
			0xBB							};

	private final int[]				gf3RfInterfaceConfigureCommand		= new int[] { 0x14,
			(byte) 0xFF,
			(byte) 0x81,
			(byte) 0x83,
			0x01,
			0x38,
			0x00,
			0x0E,
			0x00,
			(byte) 0x80,
			0x04,
			0x00,
			0x00,
			0x00,
			0x00,
			0x00,
			0x03,
			0x00,
			0x0D,
			0x1A							};

	// the part of a card number received so far
	private byte[]						tmpCardNo;

	/**
	 * When true, asyncResponse reads the serial as pairs of decimal digits through
	 * convertASCIIformattedHEX2ASCII; when false, it takes the bytes between convertOffset and
	 * convertEndIndex as text in the platform charset.
	 */
	private boolean						enabledASCIIformatedHEXconversion		= true;

	/**
	 * the counter for the timeouts - reset after every successful alive check
	 */
	private int								aliveTimeoutCounter						= 0;

	/**
	 * Exclusive end index into a card-number message; with the default offset 0 the first 14 bytes
	 * are used, which is seven digit pairs when conversion is on.
	 */
	private int								convertEndIndex							= 14;

	private int								convertOffset								= 0;

	/**
	 * the expected length of a card no. message
	 */
	int										expectedMessageLength						= 18;

	/**
	 * Count of reading errors in a row from which getSleepTime returns longRinitSleeptTime instead
	 * of shortRinitSleeptTime.
	 */
	private int								reinitAmountForLongSleep				= 10;

	/**
	 * Reading errors in a row; readingError raises it and dataRead resets it.
	 */
	private int								restartCounter;

	/**
	 * Milliseconds that AliveWatcher waits for an alive reply; checkAliveInterval treats zero or
	 * less as disabled.
	 */
	private long							aliveInterval								= 20000;

	/**
	 * Window in ms during which the same serial is not reported again, measured from the last
	 * report rather than the last read.
	 */
	private long							lastCardInFieldIgnoreTime				= 2000;

	private long							lastCardInFieldTimestamp					= 0;

	private long							longRinitSleeptTime						= 20000;

	private long							shortRinitSleeptTime						= 0;

	/**
	 * Passes the static log to the base class and loads the reader type names; construction fails
	 * with IllegalStateException if that resource cannot be read.
	 */
	public StreamingMifareImpl() {
		super(log);

		loadReaderTypes();
	}

	public void addListener(final MifareAdapterListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice, and each
		// removeListener call removes one occurrence.
		this.eventListeners.add(listener);
	}

	public int getConvertEndIndex() {
		return this.convertEndIndex;
	}

	public int getConvertOffset() {
		return this.convertOffset;
	}

	public String getCredentialConversion() {
		return this.credentialConversion;
	}

	public int getExpectedMessageLength() {
		return this.expectedMessageLength;
	}

	/**
	 * Gets the Feig MifareCard Reader Configuration Setting for the passed Config Index 
	 * Sends the Getcommand to the Feig Reader and reads out response 
	 * @param configParameter	the configuration Paramter Index(0-7) for which the configuration is wanted
	 * @return  byte Array with the Response from the Reader When config Parameter is out of Range, an IllegalArgument Exception is thrown
	 * @throws IOException
	 */
	public byte[] getReaderConfig(final int configParameter) throws IOException {
		// Only indices 0 to 7 exist; for example, 3 turns byte 3 of the template into 0x83 below.
		if(configParameter>7 || configParameter < 0){
			throw new IllegalArgumentException("Not a valid Configuration Parameter"+configParameter);
		}
		// Setting the "get" option on the command
		this.getCardreaderConfig[3] = 0x80 | configParameter;
		// Builds a new byte array with the CRC in its last two bytes; the int template keeps its
		// two trailing entries.
		final byte[] sendrequest = this.appendCrcChecksum(this.getCardreaderConfig);
			log.trace("Sending the Request to the Cardreader"+sendrequest.toString());
		// Waits up to 2000 ms, the same timeout used for every command in this class.
		final byte[] cmdResponse = this.writeCommand(sendrequest,2000);
			log.trace("Got the repsonse from Carcreader: "+cmdResponse.toString());
		// Byte 3 of a reply is checked as a status; any non-zero value surfaces as an unchecked
		// exception, not an IOException.
		if (cmdResponse[3] != 0){
			throw new RuntimeException("unexpected response status: " + cmdResponse[3]);
		}
		return cmdResponse;
	}
	
	public Properties getReaderInfo() {
		return this.readerInfo;
	}

	public long getLongRinitSleeptTime() {
		return this.longRinitSleeptTime;
	}

	public int getReinitAmountForLongSleep() {
		return this.reinitAmountForLongSleep;
	}

	public long getShortRinitSleeptTime() {
		return this.shortRinitSleeptTime;
	}

	public void init(final Properties properties) {
		try {
			// Failures are only logged, so card configuration is scheduled even when reader info
			// could not be read.
			callGetReaderInfo();
		} catch (Exception ex) {
			log.error("init() runs into", ex);
		}

		StreamingMifareImpl.configureCardTimerTask = new ConfigureCardTask(
				this);
		StreamingMifareImpl.configureCardTimerTask.infomanProperties = properties;
		// Runs at once and then every 30 s until a configureCardType call completes without an
		// exception and the task cancels the timer.
		this.timer.schedule(StreamingMifareImpl.configureCardTimerTask, 0, 30000);
	}

	public void init(final InputStream in, final OutputStream out) {
		setInputStream(in);
		setOutputStream(out);

	}

	public boolean isConvertASCII() {
		throw new UnsupportedOperationException();
	}

	public boolean isEnabledASCIIformatedHEXconversion() {
		return this.enabledASCIIformatedHEXconversion;
	}

	public void removeListener(final MifareAdapterListener listener) {
		this.eventListeners.remove(listener);
	}

	/**
	 * Sets the alive interval timeout. If the Mifare card reader does not send
	 * any alive message within the given time an error is thrown.
	 * 
	 * @param interval
	 *            must be -1 (disabled) or milliseconds greater than 1 and lower
	 *            than 600000
	 */
	public void setAliveInterval(final long interval) {
		if (interval < -1 && interval > 600000) {
			throw new IllegalArgumentException(
					"AliveInterval has to be > -1 and < 600000");
		}
		// Zero or -1 disable the timeout: checkAliveInterval returns at once, and AliveWatcher
		// waits through Math.max(0, interval), which is an untimed wait until notified.
		this.aliveInterval = interval;
	}

	public void setConvertASCII(final boolean convertASCII) {
		throw new UnsupportedOperationException();
	}

	public void setConvertEndIndex(final int convertEndIndex) {
		this.convertEndIndex = convertEndIndex;
	}

	public void setConvertOffset(final int convertOffset) {
		this.convertOffset = convertOffset;
	}

	/**
	 * @param credentialConversion
	 *            none, upper or lower
	 */
	public void setCredentialConversion(String credentialConversion) {
		// Trims first, so " upper " is accepted as upper, while null becomes an empty string and
		// is rejected.
		credentialConversion = StringUtils.trimToEmpty(credentialConversion);
		if (!credentialConversion.equals("none")
				&& !credentialConversion.equals("lower")
				&& !credentialConversion.equals("upper"))
			throw new IllegalArgumentException("unkown conversion type '"
					+ credentialConversion + "'");

		this.credentialConversion = credentialConversion;
	}

	public void setEnabledASCIIformatedHEXconversion(
			final boolean enabledASCIIformatedHEXconversion) {
		this.enabledASCIIformatedHEXconversion = enabledASCIIformatedHEXconversion;
	}

	public void setEventQueue(final EventQueue eventQueue) {
		this.eventQueue = eventQueue;
	}

	public void setExpectedMessageLength(final int expectedMessageLength) {
		this.expectedMessageLength = expectedMessageLength;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.seldelia.infoman.io.mifare.Mifare#setGreenLED(int)
	 */
	public void setGreenLED(final int state) {
		// TODO Implement led control for this mifare card reader
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.seldelia.infoman.io.mifare.Mifare#setGreenLED(int, int)
	 */
	public void setGreenLED(final int state, final int finalState) {
		// TODO Implement led control for this mifare card reader
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.seldelia.infoman.io.mifare.Mifare#setLED(int, int, int, int)
	 */
	public void setLED(final int ledGreenState, final int ledGreenFinalState, final int ledRedState, final int ledRedFinalState) {
		// TODO Implement led control for this mifare card reader
		throw new UnsupportedOperationException();
	}

	public void setLastCardInFieldIgnoreTime(final long ignoreTime) {
		// Used by asyncResponse; with 0, a later read of the same card is reported once at least 1
		// ms has passed since the last report.
		this.lastCardInFieldIgnoreTime = ignoreTime;
	}

	public void setLongRinitSleeptTime(final long longRinitSleeptTime) {
		if (this.longRinitSleeptTime < 0) {
			throw new IllegalArgumentException("cannot be less then 0");
		}

		this.longRinitSleeptTime = longRinitSleeptTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.seldelia.infoman.io.mifare.Mifare#setRedLED(int)
	 */
	public void setRedLED(final int state) {
		// TODO Implement led control for this mifare card reader
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.seldelia.infoman.io.mifare.Mifare#setRedLED(int, int)
	 */
	public void setRedLED(final int state, final int finalState) {
		// TODO Implement led control for this mifare card reader
		throw new UnsupportedOperationException();
	}

	public void setReinitAmountForLongSleep(final int reinitAmountForLongSleep) {
		if (this.reinitAmountForLongSleep < 0) {
			throw new IllegalArgumentException("cannot be less then 0");
		}

		// Compared with restartCounter in getSleepTime; for example, 3 gives short sleeps after
		// the first two errors and long sleeps from the third error on.
		this.reinitAmountForLongSleep = reinitAmountForLongSleep;
	}

	public void setShortRinitSleeptTime(final long shortRinitSleeptTime) {
		if (this.shortRinitSleeptTime < 0) {
			throw new IllegalArgumentException("cannot be less then 0");
		}

		// Used for errors below reinitAmountForLongSleep; 0 skips the sleep entirely, because
		// readingError sleeps only for positive values.
		this.shortRinitSleeptTime = shortRinitSleeptTime;
	}

	public void start() {
		// Same as start(true), with alive checks.
		start(true);
	}

	public void start(final boolean startAliveWatcher) {
		log.trace("start()");

		startReading();

		if (startAliveWatcher) {
			// With false, no AliveWatcher is created, so stopAliveWatcher returns at once unless
			// one was started earlier.
			startAliveWatcher();
		}

		log.trace("start() - done");
	}

	public void startAliveWatcher() {
		// The watcher is a daemon thread and does not keep the JVM running on its own.
		this.aliveWatcher = new AliveWatcher(this, "aliveWatcher");
		this.aliveWatcher.setDaemon(true);
		this.aliveWatcher.start();

		// Set before aliveThread starts, because its loop ends at once while the flag is false.
		this.aliveWatcherEnabled = true;

		this.aliveThread = new Thread() {
			public void run() {
				log.trace("aliveWatcher started");
				try {
					while (aliveWatcherEnabled) {
						byte[] response = null;
						try {
							if (!aliveWatcherEnabled) {
								break;
							}
							// The reply may carry a card-number message ending in a newline
							// besides, or instead of, the alive reply.
							response = writeCommand(aliveCommand, 2000);
							// check if we have the full message
							if ((response != null) && (ByteUtils.countIndexOf(response, (byte) '\n') > 0)) {
								// Takes the expectedMessageLength bytes that end at the first
								// newline; for example, with length 18 and a newline at index 20,
								// end is 21, start is 3, and bytes 3 to 20 go to asyncResponse.
								final byte[] cardNo = new byte[expectedMessageLength];
								final int end = ByteUtils.indexOf(response, (byte) '\n') + 1;
								final int start = end - expectedMessageLength;
								System.arraycopy(response, start, cardNo, 0, cardNo.length);
								asyncResponse(cardNo);
								// cut the found message out of the response
								response = ByteUtils.cut(response, start, end);
							}
						} catch (final Exception ex) {
							// During shutdown a failing or interrupted write is expected, so it is
							// not logged.
							if (aliveWatcherEnabled) {
								log.error("aliveWatcher() runs into", ex);
							}
						}
						if (log.isTraceEnabled()) {
							log.trace("response: '" + ByteUtils.toString(response) + "'");
						}
						// is it an answer of alive?
						if (ByteUtils.equals(response, expectedAliveResponse)) {
							aliveWatcher.setLastAlive(System.currentTimeMillis());
							synchronized (aliveLock) {
								aliveLock.notifyAll();
							}
						}
						// wait before sending the next alive command
						try {
							// Sets the alive period: one command about every 10 s plus the time
							// the write takes.
							Thread.sleep(10000);
						} catch (final InterruptedException ex) {
							// An interrupt from stopAliveWatcher lands here; the loop then sees
							// the cleared flag and ends.
							if (aliveWatcherEnabled) {
								log.error("aliveWatcherThread runs during sleep into", ex);
							}
						}
					}
				} catch (final Throwable ex) {
					log.error("aliveWatcher runs into", ex);
				}
				log.trace("aliveWatcher stopped");
			}
		};
		this.aliveThread.start();
	}

	public void stop() {
		log.trace("stop()");

		stopReading();
		stopAliveWatcher();

		log.trace("stop() - done");
	}

	public void stopAliveWatcher() {
		// Nothing to stop when the watcher was never started.
		if (this.aliveWatcher == null) {
			return;
		}

		log.trace("stopAliveWatcher()");

		// Clearing the flag first makes both threads treat the coming interrupt and wake-up as
		// shutdown rather than as errors.
		this.aliveWatcherEnabled = false;
		// The value -1 also ends the loop in AliveWatcher.
		this.aliveWatcher.setLastAlive(-1);
		// Cuts the sender's 10 s sleep short.
		this.aliveThread.interrupt();

		synchronized (this.aliveLock) {
			// Wakes AliveWatcher from its wait so it sees the stop without waiting out
			// aliveInterval.
			this.aliveLock.notifyAll();
		}

		try {
			// Waits at most 10 s; the sender may still be inside writeCommand with its 2000 ms
			// timeout.
			this.aliveThread.join(10000);
		} catch (final InterruptedException ex) {
			log.error("stopAliveWatcher() runs into", ex);
		}

		log.trace("stopAliveWatcher() - done");
	}

	protected void assertResponseLength(final String msg,
			final int expected,
			final int value) {
		// Only logs; callers go on to use a reply of any length.
		if (expected != value) {
			final String logmsg = msg + ": exepcted: " + expected + " got: "
					+ value;
			log.error(logmsg);
		}
	}

	protected void asyncResponse(byte[] msg) {
		// Taken on entry and compared with lastCardInFieldTimestamp to suppress repeats.
		final long timestamp = System.currentTimeMillis();
		if (log.isTraceEnabled()) {
			log.trace("asyncResponse() " + ByteUtils.toString(msg));
		}

		// A buffer longer than one message is split at newlines; the first piece of exactly
		// expectedMessageLength that ends in CR LF is used, otherwise the last piece, and the
		// other pieces are dropped.
		if (msg.length > this.expectedMessageLength) {
			if (log.isWarnEnabled()) {
				log.warn("Got more than one card no: " + ByteUtils.toString(msg)
						+ ". Splitting them and use one of them...");
			}

			final byte[][] b = ByteUtils.split(msg, (byte) '\n');
			for (int i = 0; i < b.length; i++) {
				final byte[] tmp = b[i];

				if ((tmp.length == this.expectedMessageLength)
						&& (tmp[tmp.length - 2] == '\r')
						&& (tmp[tmp.length - 1] == '\n')) {
					msg = tmp;
					break;
				}

				if ((i + 1) == b.length) {
					msg = tmp;
					break;
				}
			}
		}

		// A piece of the wrong length is appended to the bytes kept from earlier calls, and the
		// joined bytes are tested again below.
		if (msg.length != this.expectedMessageLength) {
			if (log.isDebugEnabled()) {
				log.debug("Got a part of a card no: " + ByteUtils.toString(msg));
			}
			this.tmpCardNo = ByteUtils.merge(this.tmpCardNo, msg);
			msg = this.tmpCardNo;
		}

		// For example, with length 18, a 10-byte piece followed by an 8-byte piece gives 18 merged
		// bytes on the second call, and the serial is produced then.
		if (msg.length == this.expectedMessageLength) {
			String sn;
			if (this.enabledASCIIformatedHEXconversion) {
				sn = this.convertASCIIformattedHEX2ASCII(msg,
						this.convertOffset,
						this.convertEndIndex);
			} else {
				sn = new String(msg,
						this.convertOffset,
						this.convertEndIndex - this.convertOffset);
			}

			if (this.credentialConversion.equals("lower")) {
				sn = sn.toLowerCase();
			} else if (this.credentialConversion.equals("upper")) {
				sn = sn.toUpperCase();
			}

			// Reports when the serial differs from the last one or the ignore window has passed;
			// with 2000 ms, reads of one card at 0, 1500 and 2100 ms are reported at 0 and 2100,
			// because the timestamp moves only on a report.
			if (!this.lastCardInFieldSN.equals(sn)
					|| ((timestamp - this.lastCardInFieldTimestamp) > this.lastCardInFieldIgnoreTime)) {
				final TagInTheFieldNotifier tagInTheFieldNotifier = new TagInTheFieldNotifier();
				tagInTheFieldNotifier.serialNumber = sn;
				notifyListeners(tagInTheFieldNotifier);

				this.lastCardInFieldTimestamp = timestamp;
			}

			// Stored even when the report was suppressed; the partial buffer is cleared so the
			// next message starts fresh.
			this.lastCardInFieldSN = sn;
			this.tmpCardNo = null;
		} else {
			// The partial bytes stay in tmpCardNo until a later call completes them.
			if (log.isWarnEnabled()) {
				log.warn("Got a incomplete card no: "
						+ ByteUtils.toString(msg)
						+ ". Waiting for the other part.");
			}
		}
	}

	/**
	 * Frame layout is total length, address, data, then two CRC bytes; for example, data {0x66,
	 * 0x00} with address 0xFF gives a six-byte frame that starts with 6.
	 */
	protected byte[] buildCmd(final int address, final int[] data) {
		final int[] cmd = new int[data.length + 4];

		cmd[0] = data.length + 4;
		cmd[1] = address;

		System.arraycopy(data, 0, cmd, 2, data.length);

		return appendCrcChecksum(cmd);
	}

	/**
	 * Only mode 0 is requested; IO failures are logged here, while a bad status raises a runtime
	 * exception that reaches init, which logs it.
	 */
	protected void callGetReaderInfo() {
		byte[] cmdResponse;

		try {
			// get hardware and firmware information
			cmdResponse = callGetReaderInfo(0x00);

			parseGetReaderInfo_HardAndFirmwareInformation(cmdResponse);
		} catch (final IOException ex) {
			log.error("callGetReaderInfo", ex);
		}
	}

	/**
	 * Reply lengths are 17 bytes for modes 0, 2, 3 and 4 and 22 bytes for 0x80; other modes are
	 * rejected before anything is sent.
	 */
	protected byte[] callGetReaderInfo(final int mode) throws IOException {
		int expectedLength;

		switch (mode) {
			case 0x00:
			case 0x02:
			case 0x03:
			case 0x04:
				expectedLength = 17;
			break;
			case 0x80:
				expectedLength = 22;
			break;

			default:
				throw new IllegalArgumentException(
						"unsupported GetReaderInfo mode: " + mode);
		}

		final byte[] cmd = buildCmd(0xFF, new int[] { 0x66, mode });
		final byte[] cmdResponse = writeCommand(cmd,2000);

		// A length mismatch is only logged; a short reply can still fail at the status check or
		// during later parsing.
		assertResponseLength("0x00", expectedLength, cmdResponse.length);

		if (cmdResponse[3] != 0) {
			throw new RuntimeException("unexpected response status: "
					+ cmdResponse[3]);
		}

		return cmdResponse;
	}

	protected void configureCardType(final Properties config)
																					throws IOException {
		boolean configurationChanged = false; // flag to indicate if config was
												// chnaged

		// Getting the configuration values from the Properties File
		int antennaSetting = -1;
		// The antenna property must be present; "auto" leaves antennaSetting at -1 so the default
		// is used, a negative number acts the same way, and any other value must parse as an
		// integer of at most 15.
		final String antennaSettings = config
				.getProperty(MIFARE_ANTENNA_SETTINGS);
		if (!antennaSettings.equals("auto")) {
			antennaSetting = Integer.valueOf(config
					.getProperty(MIFARE_ANTENNA_SETTINGS));
			if (antennaSetting > 15) {
				throw new IllegalArgumentException(
						"Properties Value for Mifare Antenna wrong"
								+ antennaSetting);
			}
		}
		// Getting the Card type from the Configration
		final String cardType = config.getProperty("mifare.card.type");

		byte[] cardreaderRFInterfaceConfig = null; // RF interface config (get[3])
		byte[] cardreadSCFCGMFIG2 = null; // scan mode 2 config (get[7])

		// Reading the current configuration from the cardreader
		cardreaderRFInterfaceConfig = getReaderConfig(CARDREADER_CONFIG_3);
		// Blocks 3 and 7 as read here are both the baseline for the comparison below and the
		// source for the hard-coded variants.
		cardreadSCFCGMFIG2 = getReaderConfig(CARDREADER_CONFIG_7);

		log.info("ReadCommand  - cardreaderRFInterfaceConfig:  "
				+ ByteUtils.toHexString(cardreaderRFInterfaceConfig));
		log.info("ReadCommand  - cardreaderCFGScanMode2Config: "
				+ ByteUtils.toHexString(cardreadSCFCGMFIG2));

		byte[] sle55rfConf = null;
		byte[] sle55scanMode2Conf = null;
		byte[] desfireRfConf = null;
		byte[] desfireScanMode2Conf = null;

		// Byte lines from the properties are used only when both the RF line and the scan line for
		// the type are given; otherwise both blocks are derived from the values just read.
		if ("SLE55".equals(cardType)) {
			if ((config.getProperty("mifare.card.SLE55.rfConf") != null)
					&& (config.getProperty("mifare.card.SLE55.scnMode2Conf") != null)) {
				sle55rfConf = ByteUtils.parseStringLine(StringUtils.trim(config
						.getProperty("mifare.card.SLE55.rfConf")));
				sle55scanMode2Conf = ByteUtils.parseStringLine(StringUtils
						.trim(config
								.getProperty("mifare.card.SLE55.scnMode2Conf")));
			} else {
				sle55rfConf = getHardCodedSLE55RFConfiguration(cardreaderRFInterfaceConfig,
						antennaSetting);
				sle55scanMode2Conf = getHardCodedSLE55ScanMode2Configuration(cardreadSCFCGMFIG2);
			}

		} else if ("DESFire".equals(cardType)) {
			if ((config.getProperty("mifare.card.DESFire.rfConf") != null)
					&& (config.getProperty("mifare.card.DESFire.scnMode2Conf") != null)) {
				desfireRfConf = ByteUtils.parseStringLine(StringUtils.trim(config
						.getProperty("mifare.card.DESFire.rfConf")));
				desfireScanMode2Conf = ByteUtils.parseStringLine(StringUtils
						.trim(config
								.getProperty("mifare.card.DESFire.scnMode2Conf")));
			} else {
				desfireRfConf = getHardCodedDESFireRFConfiguration(cardreaderRFInterfaceConfig,
						antennaSetting);
				desfireScanMode2Conf = getHardCodedDESFireScanMode2Configuration(cardreadSCFCGMFIG2);
			}
		} else {
			if (log.isErrorEnabled()) {
				final String msg = "unsupported CardType: '" + cardType + "'";
				log.error(msg);
			}
			// A missing or unknown type returns normally, so ConfigureCardTask counts the run as a
			// success and cancels the timer.
			return;
		}

		byte[] cmdResponse = null;
		// Only the pair built for the configured type is non-null here.
		if ((sle55rfConf != null) && (sle55scanMode2Conf != null)) {
			// Configuring the SLE55 Mifare
			if (!Arrays.equals(cardreaderRFInterfaceConfig, sle55rfConf)) {
				configurationChanged = true;

				// Turns the reply into a write frame by replacing the address and command bytes;
				// the leading length byte is kept, and writeCommand replaces the last two bytes
				// with a new CRC.
				sle55rfConf[1] = (byte) 0xFF;
				sle55rfConf[2] = (byte) 0x81;
				sle55rfConf[3] = (byte) 0x83;

				cmdResponse = writeCommand(sle55rfConf,expectedConfigurationResponse);
			}

			if (!Arrays.equals(cardreadSCFCGMFIG2, sle55scanMode2Conf)) {
				configurationChanged = true;

				sle55scanMode2Conf[1] = (byte) 0xFF;
				sle55scanMode2Conf[2] = (byte) 0x81;
				sle55scanMode2Conf[3] = (byte) 0x87;

				cmdResponse = writeCommand(sle55scanMode2Conf,
										expectedConfigurationResponse);
			}
		} else if ((desfireRfConf != null) && (desfireScanMode2Conf != null)) {
			// Configuring the DESFire Mifare
			if (!Arrays.equals(cardreaderRFInterfaceConfig,  desfireRfConf)) {
				configurationChanged = true;

				desfireRfConf[1] = (byte) 0xFF;
				desfireRfConf[2] = (byte) 0x81;
				desfireRfConf[3] = (byte) 0x83;
				

				cmdResponse = writeCommand(desfireRfConf,expectedConfigurationResponse);
			}

			if (!Arrays.equals(cardreadSCFCGMFIG2,  desfireScanMode2Conf)) {
				configurationChanged = true;

				desfireScanMode2Conf[1] = (byte) 0xFF;
				desfireScanMode2Conf[2] = (byte) 0x81;
				desfireScanMode2Conf[3] = (byte) 0x87;

				cmdResponse = writeCommand(desfireScanMode2Conf,
										expectedConfigurationResponse);
			}
		}

		// Any write triggers one reset, which must be answered with expectedCpuResetResponse, and
		// then an event naming the card type is queued.
		if (configurationChanged) {
			// reset req.
			cmdResponse = writeCommand(this.cpuResetCommand,
									expectedCpuResetResponse);
			final Properties event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(5,
										new String[] { "Mifare", cardType });

			if (this.eventQueue != null) {
				this.eventQueue.add(event);
			}
		}
	}

	protected String convertASCIIformattedHEX2ASCII(final byte[] input,
			final int start,
			final int endIndex) {
		// Each pair of ASCII digits is read as a two-digit decimal number minus 30 and appended in
		// decimal; for example, the bytes '3','5' give 5 and '4','1' give 11.
		final StringBuffer output = new StringBuffer(endIndex / 2);

		for (int index = start; index < endIndex; index += 2) {
			// two ASCII digits form one value
			final int n = ((int) (((input[index]) - 48) * 10)
					+ input[index + 1] - 48) - 30;

			output.append(n);
		}

		return output.toString();
	}

	protected void dataRead(final byte[] line) {
		// Any data received ends a run of reading errors, so the next error starts again with the
		// short sleep.
		if (this.restartCounter != 0) {
			this.restartCounter = 0;
		}
	}

	protected void formatWithLeadingZero(final StringBuffer builder,
			final int value) {
		// Pads 0 to 9 to two digits; for example, 7 becomes "07", while 123 stays "123".
		if (value < 10) {
			builder.append("0");
		}
		builder.append(value);
	}

	protected boolean isAsyncResponse(final byte[] line) {
		// True only when the line contains neither the alive reply as a sequence nor any single
		// byte value that occurs in it; one such byte makes the line count as not async.
		boolean async = !ByteUtils.includes(line, this.expectedAliveResponse);
		if (async) {
			for (int i = 0; i < this.expectedAliveResponse.length; i++) {
				async = ByteUtils.indexOf(line, this.expectedAliveResponse[i]) == -1;

				if (!async) {
					break;
				}
			}
		}

		return async;
	}

	protected boolean isResponseComplete(final ByteArrayOutputStream out)
																						throws IllegalStateException {
		// Requires the inherited response buffer to exist, although the length check below reads
		// only out.
		if (this.response == null) {
			throw new IllegalStateException("no response buffer found");
		}
		final byte[] tmp = out.toByteArray();
		// the first byte holds the length of the complete response
		if (tmp.length == tmp[0]) {
			return true;
		}

		return false;
	}

	/**
	 * One runner object is reused for all listeners, with its listener field set before each run;
	 * a listener that throws is logged and the remaining listeners are still called.
	 */
	protected void notifyListeners(final NotifyRunner runner) {
		final Enumeration en = this.eventListeners.elements();
		while (en.hasMoreElements()) {
			runner.listener = (MifareAdapterListener) en.nextElement();
			try {
				runner.run();
			} catch (final Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected void parseGetReaderInfo_HardAndFirmwareInformation(
			final byte[] cmdResponse) {
		StringBuffer buf = new StringBuffer();

		// For example, the bytes 3, 1 and 12 give "03.01.12".
		formatWithLeadingZero(buf, ByteUtils.byte2int(cmdResponse[4]));
		buf.append(".");
		formatWithLeadingZero(buf, ByteUtils.byte2int(cmdResponse[5]));
		buf.append(".");
		formatWithLeadingZero(buf, ByteUtils.byte2int(cmdResponse[6]));
		this.readerInfo.setProperty("feig.sw-rev", buf.toString());

		// Hex without padding; for example, 10 gives "0xa".
		this.readerInfo.setProperty("feig.hw-type", "0x"
				+ Integer.toString(ByteUtils.byte2int(cmdResponse[7]), 16));

		// Looked up by its decimal string; for example, 75 looks up the key "75".
		int swType = ByteUtils.byte2int(cmdResponse[8]);
		this.readerInfo.setProperty("feig.sw-type",this.readerTypes.getProperty(Integer
								.toString(swType)));

		// Two bytes in hex, each without padding, so 0x01 and 0x0A give "0x1a".
		buf = new StringBuffer("0x");
		buf.append(Integer.toString(ByteUtils.byte2int(cmdResponse[9]), 16));
		buf.append(Integer.toString(ByteUtils.byte2int(cmdResponse[10]), 16));
		this.readerInfo.setProperty("feig.tr-type", buf.toString());

		// Big-endian 16-bit values; for example, 0x01 followed by 0x00 gives 256.
		int value = ByteUtils.byte2int(cmdResponse[11]) << 8;
		value |= ByteUtils.byte2int(cmdResponse[12]);
		this.readerInfo.setProperty("feig.rx-buf", Integer.toString(value));

		value = ByteUtils.byte2int(cmdResponse[13]) << 8;
		value |= ByteUtils.byte2int(cmdResponse[14]);
		this.readerInfo.setProperty("feig.tx-buf", Integer.toString(value));
	}

	protected void readingError(final IOException ex) {
		this.restartCounter++;

		if (log.isTraceEnabled()) {
			log.trace("automatic restart: " + this.restartCounter);
		}

		// With the defaults (10 errors, short 0 ms, long 20000 ms), errors 1 to 9 do not sleep,
		// and from the tenth on each error waits 20 s before listeners hear of it.
		final long sleepTime = getSleepTime(this.restartCounter);

		try {
			if (sleepTime > 0) {
				if (log.isTraceEnabled()) {
					log.trace("waiting for connected cardreader... " + sleepTime
							+ " ms");
				}

				Thread.sleep(sleepTime);
			}
		} catch (final InterruptedException e) {
			log.error("runs into", e);
		}

		// Listeners are notified only after the sleep.
		final CardReaderErrorNotifier notifer = new CardReaderErrorNotifier();
		notifer.ex = ex;
		notifyListeners(notifer);
	}

	protected byte[] writeCommand(final byte[] command,final byte[] expectedConfigurationResponse)
			throws IOException {
		// Used for configuration and reset writes: the last two bytes of command are replaced by
		// the CRC, the status byte must be 0, and the whole reply must equal the expected one.
		log.info("WriteCommand  - " + ByteUtils.toHexString(command));

		final byte[] cmdResponse;

		cmdResponse = writeCommand(appendCrcChecksum(command),2000);

		if (cmdResponse[3] != 0) {
			throw new RuntimeException("unexpected response status: "
					+ cmdResponse[3]);
		}

		// Runs after the status check, so any reply that reaches this point has status 0.
		if (!Arrays.equals(cmdResponse, expectedConfigurationResponse)) {
			throw new RuntimeException("unexpected response: "
					+ cmdResponse[3]);
		}

		return cmdResponse;
	}

	/**
	 * Widens signed bytes to 0 to 255, so (byte) 0xFF, which is -1, becomes 255 and the XOR into
	 * the CRC touches only its low eight bits.
	 */
	private byte[] appendCrcChecksum(final byte[] data) {
		final int data2[] = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			if (data[i] < 0) {
				data2[i] = data[i] + 256;
			} else {
				data2[i] = data[i];
			}
		}

		return appendCrcChecksum(data2);
	}

	/**
	 * Reflected CRC-16 over all entries except the last two, which receive the CRC low byte and
	 * then the high byte; a frame must therefore hold two trailing slots for it.
	 */
	private byte[] appendCrcChecksum(final int[] data) {
		final int CRC_POLYNOM = 0x8408;
		final int CRC_PRESET = 0xFFFF;

		// Returns a new array and leaves the input as it was.
		final byte[] data2 = new byte[data.length];
		int crc = CRC_PRESET;
		for (int i = 0; i < (data.length - 2); i++) {
			crc ^= data[i];
			data2[i] = (byte) data[i];
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x01) > 0) {
					crc = (crc >> 1) ^ CRC_POLYNOM;
				} else {
					crc >>= 1;
				}
			}
		}

		data2[data2.length - 1] = (byte) (crc >> 8);
		data2[data2.length - 2] = (byte) (crc & 0xFF);

		return data2;
	}

	private void checkAliveInterval(final long lastAlive) throws IOException {
		if (this.aliveInterval <= 0) {
			return;
		}

		// Throws when the last alive reply is older than aliveInterval; for example, with 20000 ms
		// and a reply 25 s ago, the IOException reaches the catch in AliveWatcher.
		final long diff = System.currentTimeMillis() - lastAlive;

		if (diff > this.aliveInterval) {
			throw new IOException("Mifare Card Reader alive timeout (last alive was at: "
					+ new SimpleDateFormat("d. M. yyyy - h:m:s:S")
							.format(new Date(lastAlive)) + ")");
		}
	}

	private byte[] getHardCodedDESFireRFConfiguration(final byte[] rfConfig,
			final int antennaSetting) {
		// Copies the block so the reply stays unchanged for the comparison in configureCardType.
		final byte[] rfCopy = new byte[rfConfig.length];
		System.arraycopy(rfConfig, 0, rfCopy, 0, rfConfig.length);

		// part 1
		rfCopy[4] = 0x00;
		// part 2
		rfCopy[5] = 0x10;
		// part 4
		rfCopy[7] = 0x08;

		// part 8
		if (antennaSetting >= 0) {
			// For example, antenna setting 5 gives 0x85; without a setting, 0x07 is used.
			rfCopy[10] = (byte) (0x80 | antennaSetting);
		}

		// no antenna setting configured: use default
		if (antennaSetting < 0) {
			rfCopy[10] = 0x07;
		}

		return rfCopy;
	}

	private byte[] getHardCodedDESFireScanMode2Configuration(final byte[] rfConfig) {
		final byte[] rfCopy = new byte[rfConfig.length];
		// Changes only indices 9 and 13 to 16, so the block read from the reader must be at least
		// 17 bytes long.
		System.arraycopy(rfConfig, 0, rfCopy, 0, rfConfig.length);

		rfCopy[9] = 0x01;
		rfCopy[13] = 0x07; // Poll Scan Mode Setting

		rfCopy[14] = (byte) 0x95;
		rfCopy[15] = (byte) 0xD8;
		rfCopy[16] = 0x2A;

		return rfCopy;
	}

	private byte[] getHardCodedSLE55RFConfiguration(final byte[] rfConfig,
			final int antennaSetting) {
		final byte[] rfCopy = new byte[rfConfig.length];
		// Same scheme as the other RF variant, with different values at indices 5 and 7.
		System.arraycopy(rfConfig, 0, rfCopy, 0, rfConfig.length);

		// part 1
		rfCopy[4] = 0x00;
		// part 2
		rfCopy[5] = 0x30;
		// part 4
		rfCopy[7] = 0x0E;

		// part 8
		if (antennaSetting >= 0) {
			rfCopy[10] = (byte) (0x80 | antennaSetting);
		}

		// no antenna setting configured: use default
		if (antennaSetting < 0) {
			rfCopy[10] = 0x07;
		}

		return rfCopy;
	}

	private byte[] getHardCodedSLE55ScanMode2Configuration(final byte[] rfConfig) {
		final byte[] rfCopy = new byte[rfConfig.length];
		System.arraycopy(rfConfig, 0, rfCopy, 0, rfConfig.length);

		// Clears the indices that the other scan variant sets.
		rfCopy[9] = 0x00;

		rfCopy[13] = 0x00; // Poll Scan Mode Setting

		rfCopy[14] = 0x00;
		rfCopy[15] = 0x00;
		rfCopy[16] = 0x00;

		return rfCopy;
	}

	private long getSleepTime(final int counter) {
		// Receives restartCounter after it was increased, so the first error passes 1.
		if (counter < this.reinitAmountForLongSleep) {
			return this.shortRinitSleeptTime;
		}

		return this.longRinitSleeptTime;
	}

	private void loadReaderTypes() {
		try {
			// The resource name is resolved relative to this class's package.
			final InputStream in = getClass()
					.getResourceAsStream("feigReaderTypes.properties");
			this.readerTypes.load(in);
		} catch (final IOException ex) {
			log.error("loadReaderTypes", ex);
			// Reader type names are required, so a failure here aborts construction.
			throw new IllegalStateException("cannot load readTypes");
		}
	}

	/**
	 * Sent by AliveWatcher after each wait whose alive check passes.
	 */
	class AlifeNotifier extends NotifyRunner {
		public void run() {
			this.listener.mifareAlive();
		}
	}

	/**
	 * Carries the cause to listeners for both reading errors and alive timeouts.
	 */
	class CardReaderErrorNotifier extends NotifyRunner {
		protected Throwable	ex;

		public void run() {
			this.listener.mifareError(this.ex);
		}
	}

	/**
	 * Waits on aliveLock and turns alive replies, or their absence, into listener calls; a
	 * lastAlive of -1 ends it.
	 */
	static class AliveWatcher extends Thread {
		private long							lastAlive;

		private final StreamingMifareImpl	owner;

		public AliveWatcher(final StreamingMifareImpl owner) {
			super();

			this.owner = owner;
			// Starts the clock at construction, so the first timeout is measured from here.
			this.lastAlive = System.currentTimeMillis();
		}

		public AliveWatcher(final StreamingMifareImpl owner, final String name) {
			super(name);

			this.owner = owner;
			this.lastAlive = System.currentTimeMillis();
		}

		public void run() {
			StreamingMifareImpl.log.debug("mifare aliveWatcher started");

			while (this.lastAlive != -1) {
				StreamingMifareImpl.log.trace("wait for alive or timeout");

				synchronized (this.owner.aliveLock) {
					try {
						this.owner.aliveLock
								.wait(Math.max(0, this.owner.aliveInterval));
						this.owner.checkAliveInterval(this.lastAlive);

						StreamingMifareImpl.log.debug("is alive");
						this.owner.notifyListeners(this.owner.new AlifeNotifier());

						// Reset by every passed check, so it counts timeouts in a row only.
						this.owner.aliveTimeoutCounter = 0;
					} catch (final Throwable ex) {
						// A stop was requested, so the watcher leaves quietly.
						if (!this.owner.aliveWatcherEnabled) {
							StreamingMifareImpl.log.trace("aliveWatcher stoped due to stop() method call");
							return;
						}

						// only warn if alive watcher stopped, not alive timeout
						if (this.lastAlive == -1) {
							StreamingMifareImpl.log.warn("aliveWatcher stopped, cause:",
									ex);
							this.owner.stopAliveWatcher();
						} else {
							this.owner.aliveTimeoutCounter++;
							if (StreamingMifareImpl.log.isErrorEnabled()) {
								StreamingMifareImpl.log.error("Mifare card reader is NOT alive! (timeouts till rebooting: "
										+ this.owner.aliveTimeoutCounter
										+ "/3)", ex);
							}

							StreamingMifareImpl.log.debug("Try to reinit...");
							final CardReaderErrorNotifier notifier = this.owner.new CardReaderErrorNotifier();
							notifier.ex = ex;
							this.owner.notifyListeners(notifier);

							// Restarts the window so the next check measures from now instead of
							// failing again at once.
							if (this.lastAlive != -1) {
								setLastAlive(System.currentTimeMillis());
							}
						}
					}
				}
			}

			StreamingMifareImpl.log.warn("mifare aliveWatcher stopped!");
		}

		/**
		 * Milliseconds of the last alive reply; -1 stops the watcher loop.
		 */
		public void setLastAlive(final long lastAlive) {
			this.lastAlive = lastAlive;
		}
	}

	/**
	 * Base for listener callbacks; notifyListeners sets listener before each run.
	 */
	protected abstract class NotifyRunner implements Runnable {
		protected MifareAdapterListener	listener;
	}

	/**
	 * Carries the converted serial to mifareTagInTheField.
	 */
	class TagInTheFieldNotifier extends NotifyRunner {
		protected String	serialNumber;

		public void run() {
			this.listener.mifareTagInTheField(this.serialNumber);
		}
	}

	/**
	 * Timer task that retries configuration until one run completes.
	 */
	static class ConfigureCardTask extends TimerTask {
		Properties							infomanProperties;

		// to access the privat timer object
		private final StreamingMifareImpl	owner;

		ConfigureCardTask(final StreamingMifareImpl owner) {
			this.owner = owner;
		}

		/**
		 * When an error occures the next trial is processed. When completed
		 * the timer is stopped
		 */
		public void run() {
			try {
				this.owner.configureCardType(this.infomanProperties);
				// Cancels the owner's whole timer, so the 30 s repetition ends after the first run
				// without an exception.
				this.owner.timer.cancel();
			} catch (final Exception ex) {
				// The exception is logged and the next run 30 s later tries again.
				StreamingMifareImpl.log.error(
						"ConfigureCardTask() runs into:", ex);
			}
		}
	}
}
