package de.seldelia.infoman.io.mifare.impl;

import de.seldelia.infoman.event.EventQueue;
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
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles all communication with the mifare cardreader via a
 * input stream. It listens permanently if an mifare card is in or in front
 * of the mifare cardreader. It also periodically sends an alive
 * message to check if the cardreader is fine. All events (tag in the field
 * of alive) are send via MifareAdapterListener.
 *
 */
public class StreamingMifareImpl extends BinaryProtocolImpl implements Mifare {

	/** logger */
	final static Log log = LogFactory.getLog(StreamingMifareImpl.class);
	protected static final String MIFARE_ANTENNA_SETTINGS = "mifare.antenna.settings";

	/** cardreader configuration pages */
	private static final int CARDREADER_CONFIG_0 = 0;
	private static final int CARDREADER_CONFIG_1 = 1;
	private static final int CARDREADER_CONFIG_2 = 2;
	private static final int CARDREADER_CONFIG_3 = 3;
	private static final int CARDREADER_CONFIG_4 = 4;
	private static final int CARDREADER_CONFIG_5 = 5;
	private static final int CARDREADER_CONFIG_6 = 6;
	private static final int CARDREADER_CONFIG_7 = 7;

	/** last received card no */
	protected String lastCardInFieldSN = "";

	boolean aliveWatcherEnabled = true;
	final Object aliveLock = new Object();

	private final Vector eventListeners = new Vector();

	AliveWatcher aliveWatcher;
	private String credentialConversion = "none";
	
	private Thread aliveThread; 

	/** request the mifare cardreader to return an alive message */
	final byte[] aliveCommand = new byte[] { 0x0D, (byte) 0xFF, 0x71, 0, 0x04, // len
			0, 0, 0, 0x02, 0, 0, 0x0E, 0x1E };
	
	/** antenna setting command */
	private final int [] antennaAdjustementConfiguration = new int [] { 
		0x014, 0x0FF, 0x81, 0x83, 0x01, 56, 0x00, 0x0E, 0x00, 0x80, 0x04, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00, 0x0D, 0x1A };
	
	/** expected answer to the alive command */
	final byte [] expectedAliveResponse = new byte[] { 0x06, 0x00, 0x71, 0x00, (byte)0xA7, (byte)0xA1 };
	
	/** result of sucessfully set antenna adjustement */
	private final byte [] expectedConfigurationResponse = new byte [] { 0x06, 0x00, (byte)0x81, 0x00, (byte)0xAF, (byte)0xDD };

	/** requests a cardreader config */
	private final int[] getCardreaderConfig = new int[] { 0x06, 0xFF,
			0x80, 0x80, 0xAA, 0xBB };

	/** received mifare card no is stroed temporary in this member variable */
	private byte[] tmpCardNo;

	private boolean enabledASCIIformatedHEXconversion = true;

	private int aliveTimeoutCounter = 0;
	
	private int convertEndIndex = 14;

	/** first received byte, inclusive, for card no conversion */
	private int convertOffset = 0;

	/** expected message length */
	int expectedMessageLength = 18;

	/** after this reinit attempts we use longRinitSleeptTime until cardreader is not connected */
	private int reinitAmountForLongSleep = 10;
	/** so many internal tries to restart after a message */
	private int restartCounter;

	private long aliveInterval = 20000;

	/** sometimes the cardreader makes double hits */
	private long lastCardInFieldIgnoreTime = 2000;
	private long lastCardInFieldTimestamp = 0;
	private long longRinitSleeptTime = 20000;
	private long shortRinitSleeptTime = 0;

	private EventQueue eventQueue;

	public StreamingMifareImpl() {
		super(log);
	}

	public void setEventQueue(EventQueue eventQueue) {
		this.eventQueue = eventQueue;
	}

	/**
	 * add a listener to all notification events of this class
	 *
	 * @param listener
	 *            a MifareAdapterListener which is notified by events
	 */
	public void addListener(MifareAdapterListener listener) {
		eventListeners.add(listener);
	}

	/**
	 * all characters are converted to ascii until the character with the give
	 * index, exclusive
	 *
	 * @return
	 */
	public int getConvertEndIndex() {
		return convertEndIndex;
	}

	/**
	 * all characters are converted to ascii starting with the character with
	 * the give index (zero based)
	 *
	 * @return the convertOffset
	 */
	public int getConvertOffset() {
		return convertOffset;
	}

	/**
	 * returns "none", if the card no should be not modified. Returns "lower",
	 * if the card no should be conved to lower case. Return "upper", if the
	 * card no should be conved to upper case
	 *
	 * @return the one of none, lower of upper
	 */
	public String getCredentialConversion() {
		return credentialConversion;
	}

	/**
	 * @return the expectedMessageLength
	 */
	public int getExpectedMessageLength() {
		return expectedMessageLength;
	}

	/**
	 * the sleep time until cardreader reconnection in ms
	 * @return the longRinitSleeptTime
	 */
	public long getLongRinitSleeptTime() {
		return longRinitSleeptTime;
	}

	public byte [] getReaderConfig( int configParameter ) throws IOException {
		if (configParameter > CARDREADER_CONFIG_7 || configParameter < CARDREADER_CONFIG_0) {
			throw new IllegalArgumentException("Not a valid Configuration Parameter" + configParameter);
		}
		else {
			// The page number goes into the low bits with bit 7 set, so page 3 is sent as 0x83.
			// This overwrites the shared template field, and the CRC is computed on the result.
			getCardreaderConfig[3] = 0x80 | configParameter;
			byte [] sendrequest = appendCrcChecksum( getCardreaderConfig );
			log.trace("Sending the Request to the Cardreader" + sendrequest.toString());
			byte [] response = writeCommand( sendrequest , 2000 );
			log.trace("Got the repsonse from Carcreader: " + response.toString());
			return response;
		}
	}

	/**
	 * after this amount of retries we use longRinitSleeptTime for reconnection
	 * @return the longRinitAmount
	 */
	public int getReinitAmountForLongSleep() {
		return reinitAmountForLongSleep;
	}

	public long getShortRinitSleeptTime() {
		return shortRinitSleeptTime;
	}
	
	/**
	 * see <code>Mifare</code>
	 */
	public void init(Properties properties) {
		try {
				// read the antenna setting for the cardreader, if it returns
				// 'auto', the cardreader decides by itself how
				// much current is on the antenna
				// otherwise set the given antena setting and don't autoupdate
				int antennaSetting = -1;
				// A value of "auto" leaves antennaSetting at -1. Any other value must parse as an
				// integer no greater than 15.
				String antennaSettings = properties.getProperty(MIFARE_ANTENNA_SETTINGS);
				if (!antennaSettings.equals("auto")) {
					antennaSetting = Integer.valueOf(properties.getProperty(MIFARE_ANTENNA_SETTINGS));
					if (antennaSetting > 15) {
						throw new IllegalArgumentException("Properties Value for Mifare Antenna wrong" + antennaSetting);
					}
				}

				// read cardreader config 3
				byte [] cardreaderConfig = this.getReaderConfig(CARDREADER_CONFIG_3);

				// check if auto or manual level is used (bit 7 set -> manual level used)
				int antennaSettingCardreader = cardreaderConfig[10];
				// Java sign-extends the byte, so a manual setting such as 0x85 is negative here.
				// Masking with 0x80 still isolates bit 7 correctly, and the low nibble holds the
				// level.
				if ((antennaSettingCardreader & 0x80) > 0) {
					log.debug("cardreader is actually set to manual mode");
					if (antennaSettingCardreader != antennaSetting) {
						log.debug("Changing the Antenna Setting for Cardreader from manual mode level: " + (antennaSettingCardreader & 0x0F) + " to : "
								+ antennaSetting);
						this.setAntennaAdjustement(antennaSetting);
					}
				}
				else {
					log.debug("cardreader is actually set to auto mode");
					// The reader is only switched from auto to manual when a level of 0 or more
					// was configured.
					if (antennaSetting >= 0) {
						log.debug("Changing Antenna Setting for Cardreader from auto mode to manual mode, level: " + antennaSetting);
						this.setAntennaAdjustement(antennaSetting);
					}
				}
		} catch (IOException ex) {
			log.error("init() runs into", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(InputStream in, OutputStream out) {
		setInputStream(in);
		setOutputStream(out);
	}

	/**
	 * see <code>Mifare</code>
	 */
	public boolean isConvertASCII() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return true, if the mifare cardreader should convert the HEX number to a
	 *         ASCII formatted HEX number
	 */
	public boolean isEnabledASCIIformatedHEXconversion() {
		return enabledASCIIformatedHEXconversion;
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeListener(MifareAdapterListener listener) {
		eventListeners.remove(listener);
	}
	
	public void setAliveInterval(long interval) {
		if (interval < -1 && interval > 600000)
			throw new IllegalArgumentException("AliveInterval has to be > -1 and < 600000");
		aliveInterval = interval;
	}

	/**
	 * set the antenna level, between 0 and 15 (darkness)
	 * an illegal parameter will set adjust the cardreader to the automatic mode 
	 * @param level
	 */
	public void setAntennaAdjustement (int level) {
		try {
			byte [] sendCmdAdjustement = new byte [20];
			// sending the antenna setting command with the new value
			if (level >= 0 && level < 15) {
				this.antennaAdjustementConfiguration[10] = 0x80 | level;
				// write the crc checksum
				sendCmdAdjustement = this.appendCrcChecksum(antennaAdjustementConfiguration);
			}
			// setting the antenna to automatic mode
			else {
				// Clearing bit 7 selects automatic mode and keeps the last level in the low
				// nibble, so 0x85 becomes 0x05.
				this.antennaAdjustementConfiguration[10] &= 0x0F;
				sendCmdAdjustement = this.appendCrcChecksum(antennaAdjustementConfiguration);
			}
			byte [] response = writeCommand( sendCmdAdjustement , 2000 );
			// check the response
			if (!Arrays.equals(response, this.expectedConfigurationResponse)) {
				throw new IOException("Cardreader answered with illegal answer" + response);
			}
		} catch (IOException ex) {
			log.error("setAntennaAdjustement() runs into", ex);
		}
	}

	/**
	 * see <code>Mifare</code>
	 */
	public void setConvertASCII(boolean convertASCII) {
		throw new UnsupportedOperationException();
	}

	/**
	 * all characters are converted to ascii until the character with the give
	 * index, exclusive
	 *
	 * @param convertEndIndex
	 *            the convertEndIndex to set
	 */

	public void setConvertEndIndex(int convertEndIndex) {
		this.convertEndIndex = convertEndIndex;
	}

	/**
	 * all characters are converted to ascii starting with the character with
	 * this index (zero based)
	 *
	 * @param convertOffset
	 *            the convertOffset to set
	 */
	public void setConvertOffset(int convertOffset) {
		this.convertOffset = convertOffset;
	}

	/**
	 * possible is "none", "lower" or "upper"
	 *
	 * @param credentialConversion
	 *            the credentialConversion to set
	 */
	public void setCredentialConversion(String credentialConversion) {
		// Null and blank input become an empty string, which is rejected along with any other
		// value not equal to "none", "lower" or "upper".
		credentialConversion = StringUtils.trimToEmpty(credentialConversion);

		if (!credentialConversion.equals("none")
				&& !credentialConversion.equals("lower")
				&& !credentialConversion.equals("upper")) {
			throw new IllegalArgumentException("unkown conversion type '" + credentialConversion + "'");
		}
		this.credentialConversion = credentialConversion;
	}

	/**
	 * @param enabledASCIIformatedHEXconversion
	 *            the enabledASCIIformatedHEXconversion to set
	 */
	public void setEnabledASCIIformatedHEXconversion(
			boolean enabledASCIIformatedHEXconversion) {
		this.enabledASCIIformatedHEXconversion = enabledASCIIformatedHEXconversion;
	}

	/**
	 * @param expectedMessageLength
	 *            the card length after converted them to the expected ACSII
	 *            format (default: 18)
	 */
	public void setExpectedMessageLength(int expectedMessageLength) {
		this.expectedMessageLength = expectedMessageLength;
	}

	/**
	 * see <code>Mifare</code>
	 */
	public void setGreenLED(int state) {
		throw new UnsupportedOperationException();
	}

	/**
	 * see <code>Mifare</code>
	 */
	public void setGreenLED(int state, int finalState) {
		throw new UnsupportedOperationException();
	}

	/**
	 * see <code>Mifare</code>
	 */
	public void setLED(int ledGreenState, int ledGreenFinalState,
			int ledRedState, int ledRedFinalState) {
		throw new UnsupportedOperationException();
	}

	/**
	 * if the cardreader swallows two tags, we ignore the second tag if it is
	 * the same as the one received before and the timestamp to the lastHit is
	 * less than this configured time, default: 2000ms
	 *
	 * @param ignoreTime
	 *            time in ms
	 */
	public void setLastCardInFieldIgnoreTime(long ignoreTime) {
		this.lastCardInFieldIgnoreTime = ignoreTime;
	}

	/**
	 * @param longRinitSleeptTime the longRinitSleeptTime to set in ms
	 */
	public void setLongRinitSleeptTime(long longRinitSleeptTime) {
		if (this.longRinitSleeptTime < 0)
			throw new IllegalArgumentException("cannot be less then 0");
		this.longRinitSleeptTime = longRinitSleeptTime;
	}

	/**
	 * see <code>Mifare</code>
	 */
	public void setRedLED(int state) {
		throw new UnsupportedOperationException();
	}

	/**
	 * see <code>Mifare</code>
	 */
	public void setRedLED(int state, int finalState) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param reinitAmountForLongSleep the reinitAmountForLongSleep to set
	 */
	public void setReinitAmountForLongSleep(int reinitAmountForLongSleep) {
		if (this.reinitAmountForLongSleep < 0)
			throw new IllegalArgumentException("cannot be less then 0");
		this.reinitAmountForLongSleep = reinitAmountForLongSleep;
	}

	/**
	 * @param shortRinitSleeptTime the shortRinitSleeptTime to set
	 */
	public void setShortRinitSleeptTime(long shortRinitSleeptTime) {
		if (this.shortRinitSleeptTime < 0)
			throw new IllegalArgumentException("cannot be less then 0");
		this.shortRinitSleeptTime = shortRinitSleeptTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void start() {
		start(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void start(boolean aliveWatcher) {
		log.trace("start()");
		startReading();
		if(aliveWatcher) startAliveWatcher();
		log.trace("start() - done");
	}

	public void startAliveWatcher() {
		aliveWatcher = new AliveWatcher(this, "aliveWatcher");
		// Daemon thread, so the watcher alone does not keep the JVM running.
		aliveWatcher.setDaemon(true);
		aliveWatcher.start();
		aliveWatcherEnabled = true;

		aliveThread = new StreamingMifareImplClosure(this);

		aliveThread.start();
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop() {
		log.trace("stop()");
		stopReading();
		stopAliveWatcher();
		log.trace("stop() - done");
	}

	public void stopAliveWatcher() {
		if (aliveWatcher == null)
			return;
		log.trace("stopAliveWatcher()");
		aliveWatcherEnabled=false;
		// The order matters. With lastAlive at -1 the watcher's loop ends, and a pending check
		// fails with a timeout that the catch block sees as a stop because aliveWatcherEnabled is
		// already false. notifyAll then wakes the watcher from its wait.
		aliveWatcher.setLastAlive(-1);
		aliveThread.interrupt();
		synchronized (aliveLock) {
			aliveLock.notifyAll();
		}
		try {
			// Waits at most 10 seconds for the second thread to finish.
			aliveThread.join(10000);
		} catch (InterruptedException ex) {
			log.error("stopAliveWatcher() runs into", ex);
		}
		log.trace("stopAliveWatcher() - done");
	}

	/**
	 * each message comes into that method (if isAsyncResponse
	 * returns true)
	 *
	 * @param msg
	 */
	protected void asyncResponse(byte[] msg) {
		long timestamp = System.currentTimeMillis();

		if (log.isTraceEnabled())
			log.trace("asyncResponse() " + ByteUtils.toString(msg));

		if ( msg.length > expectedMessageLength ) {
			if (log.isWarnEnabled())
				log.warn("Got more than one card no: " + ByteUtils.toString(msg) + ". Splitting them and use one of them...");

			// Several card numbers can arrive in one read. The buffer is cut at LF bytes, and the
			// first piece of the expected length ending in CR LF is used. If no piece matches, the
			// last piece is used.
			byte[][] b = ByteUtils.split(msg, (byte) 0xA );

			for ( int i=0; i < b.length; i++ ) {
				byte [] tmp = b[i];

				if ((tmp.length == expectedMessageLength && tmp[tmp.length-2] == 0x0D && tmp[tmp.length-1] == 0x0A)
						|| (i+1) == b.length ) {
					msg = tmp;
					break;
				}
			}
		}

		if ( msg.length != expectedMessageLength ) {
			if (log.isDebugEnabled())
				log.debug("Got a part of a card no: " + ByteUtils.toString(msg));

			// A short piece is appended to earlier fragments until the total reaches
			// expectedMessageLength. tmpCardNo is cleared only after a complete card number has
			// been processed.
			tmpCardNo = ByteUtils.merge(tmpCardNo, msg);
			msg = tmpCardNo;
		}

		if ( msg.length == expectedMessageLength ) {
			String sn;

			if ( enabledASCIIformatedHEXconversion ) {
				sn = convertASCIIformattedHEX2ASCII(msg, convertOffset, convertEndIndex);
			} else {
				sn = new String(msg, convertOffset, convertEndIndex - convertOffset);
			}

			if (credentialConversion.equals("lower")) {
				sn = sn.toLowerCase();
			} else if (credentialConversion.equals("upper")) {
				sn = sn.toUpperCase();
			}

			// A repeated serial number is dropped while it lies within lastCardInFieldIgnoreTime
			// of the last notification. A different number, or the same one after the window,
			// always notifies.
			if (!lastCardInFieldSN.equals(sn) ||
					timestamp - lastCardInFieldTimestamp > lastCardInFieldIgnoreTime) {

				TagInTheFieldNotifier tagInTheFieldNotifier = new TagInTheFieldNotifier();
				tagInTheFieldNotifier.serialNumber = sn;
				notifyListeners(tagInTheFieldNotifier);
				lastCardInFieldTimestamp = timestamp;
			}

			// The serial number is updated even when the hit is suppressed, but the timestamp is
			// updated only on notification. The window is therefore measured from the last
			// reported hit.
			lastCardInFieldSN = sn;
			tmpCardNo = null;
		} else {
			if (log.isWarnEnabled())
				log.warn("Got a incomplete card no: " + ByteUtils.toString(msg) + ". Waiting for the other part.");
		}
	}

	protected String convertASCIIformattedHEX2ASCII(byte[] input, int start, int endIndex) {
		StringBuffer output = new StringBuffer(endIndex / 2);
		int n;

		// Each pair of input bytes produces one decimal number. With the defaults (offset 0, end
		// 14, length 18), bytes 0 to 13 give seven numbers, and the trailing bytes, including CR
		// LF at 16 and 17, are ignored.
		for (int index = start; index < endIndex; index += 2) {
			n = ((input[index] - 0x30) * 10)
			+ (input[index + 1] - 0x30 - 30);

			output.append(n);
		}

		return output.toString();
	}

	/**
	 * Any successful read resets the error count, so the next failures start again with the short
	 * sleep.
	 */
	protected void dataRead(byte[] line) {
		// reset counter
		if (restartCounter != 0)
			restartCounter = 0;
	}

	protected boolean isAsyncResponse(byte[] line) {
		// A line counts as a card message only if it contains neither the whole alive response nor
		// any single byte of it. A line with any of 0x06, 0x00, 0x71, 0xA7 or 0xA1 is therefore
		// never delivered to asyncResponse.
		boolean async = !ByteUtils.includes(line, expectedAliveResponse);

		if (async) {
			for (int i = 0; i < expectedAliveResponse.length; i++) {
				async = ByteUtils.indexOf(line, expectedAliveResponse[i]) == -1;
				if (!async) return async;
			}
		}

		return async;
	}

	protected boolean isResponseComplete(ByteArrayOutputStream out)
		throws IllegalStateException {
		if ( response == null )
			throw new IllegalStateException("no response buffer found");

		byte [] tmp = out.toByteArray();
		// The first byte of every frame is its total length (the alive command starts with 0x0D
		// for 13 bytes, the alive response with 0x06 for 6), so the response is complete once the
		// buffer length equals that byte. The buffer must hold at least one byte when this is
		// called.
		if (tmp.length == tmp[0])
			return true;

		return false;
	}

	protected void notifyListeners (NotifyRunner runner) {
		// Listeners run on the caller's thread, one after another, sharing the same runner with
		// its listener field swapped. A Throwable from one listener is logged and does not stop
		// the rest.
		Enumeration en = eventListeners.elements();

		while (en.hasMoreElements()) {
			MifareAdapterListener listener = (MifareAdapterListener)en.nextElement();
			runner.listener = listener;

			try {
				runner.run();
			} catch (Throwable ex) {
				log.error("notifyListeners() runs into", ex);
			}
		}
	}

	protected void readingError(IOException ex) {
		restartCounter++;
		if (log.isTraceEnabled())
			log.trace("automatic restart: " + restartCounter);

		// how long to wait before next init try
		long sleepTime = getSleepTime(restartCounter);

		// The listeners are notified only after the sleep. An interrupt ends the sleep early, but
		// they are still notified.
		try {
			if (sleepTime > 0) {
				if (log.isTraceEnabled())
					log.trace("waiting for connected cardreader... " + sleepTime + " ms");
				Thread.sleep(sleepTime);
			}
		} catch (InterruptedException e) {
			log.error("runs into", e);
		}
		CardReaderErrorNotifier notifer = new CardReaderErrorNotifier();
		notifer.ex = ex;
		notifyListeners(notifer);
	}

	/**
	 * Appends the crc checksum to a given data array
	 * @param data The data array, its last two entries are replaced by the CRC
	 * @return The data byte array with the CRC appended
	 */
	private byte [] appendCrcChecksum ( int [] data ) {
		// compute CRC
		final int CRC_POLYNOM = 0x8408;
		final int CRC_PRESET = 0xFFFF;
		// CRC-16 with the reflected CCITT polynomial 0x8408 and preset 0xFFFF. The input is a
		// template whose last two entries are placeholders, such as 0xAA 0xBB in
		// getCardreaderConfig. They are not part of the checksum and are overwritten.
		byte[] data2 = new byte[data.length];

		int crc = CRC_PRESET;

		// Each int is truncated to a byte for the output, but the CRC is fed the full int value,
		// so template entries must stay within 0 to 255.
		for (int i=0; i < (data.length - 2); ++i) {
			crc ^= data[i];
			data2[i] = (byte) data[i];

			for (int j=0; j < 8; ++j) {
				if ((crc & 0x01) > 0)
					crc = (crc >> 1) ^ CRC_POLYNOM;
				else
					crc = crc >> 1;
			}
		}

		// store LSB first
		data2[data2.length - 1] = (byte)(crc >> 8);
		// The low byte goes into the second-to-last position and the high byte last. For the
		// 20-entry antenna frame the CRC covers indices 0 to 17 and fills 18 and 19.
		data2[data2.length - 2] = (byte)(crc & 0xff);

		return data2;
	}

	private void checkAliveInterval(long lastAlive) throws IOException {
		// An interval of zero or less disables the timeout check. The watcher then waits until
		// notified and reports alive on every wake.
		if (aliveInterval <= 0)
			return;

		long diff = System.currentTimeMillis() - lastAlive;
		if (diff > aliveInterval) {
			throw new IOException("Mifare Card Reader alive timeout (last alive was at: "
					+ (new SimpleDateFormat("d. M. yyyy - h:m:s:S")).format(new Date(lastAlive)) + ")");
		}
	}

	private long getSleepTime(int counter) {
		// With the default of 10, errors 1 to 9 sleep shortRinitSleeptTime, and the 10th error
		// onward sleeps longRinitSleeptTime until dataRead resets the count.
		if (counter < reinitAmountForLongSleep) {
			return shortRinitSleeptTime;
		}
		else {
			return longRinitSleeptTime;
		}
	}

	class AlifeNotifier extends NotifyRunner {
		public void run() {
			listener.mifareAlive();
		}
	}

	class CardReaderErrorNotifier extends NotifyRunner {
		protected Throwable ex;

		public void run() {
			listener.mifareError(ex);
		}
	}

	abstract class NotifyRunner implements Runnable {
		protected MifareAdapterListener listener;
	}

	class TagInTheFieldNotifier extends NotifyRunner {
		protected String serialNumber;
		public void run() {
			listener.mifareTagInTheField(serialNumber);
		}
	}

	static class AliveWatcher extends Thread {
		private long lastAlive;
		private final StreamingMifareImpl impl;

		public AliveWatcher(StreamingMifareImpl impl) {
			super();
			this.impl = impl;
			lastAlive = System.currentTimeMillis();
		}

		public AliveWatcher(StreamingMifareImpl impl, String name) {
			super(name);
			this.impl = impl;
			lastAlive = System.currentTimeMillis();
		}

		public void run() {
			log.debug("mifare aliveWatcher started");

			while (lastAlive != -1) {
				log.trace("wait for alive or timeout");
				synchronized (impl.aliveLock) {
					try {
						// TODO: maybe we could check lastAlive and call this
						// notification only if lastAlive is changed
						impl.aliveLock.wait(Math.max(0, impl.aliveInterval));

						// Any wake-up counts as alive unless more than aliveInterval has passed
						// since lastAlive. A failing check or a failing listener notification both
						// land in the catch block.
						impl.checkAliveInterval(lastAlive);
						log.debug("is alive");
						impl.notifyListeners(impl.new AlifeNotifier());
						impl.aliveTimeoutCounter = 0;
					} catch (Throwable ex) {
						// A stop requested by stopAliveWatcher ends the thread silently. Any other
						// failure is reported to listeners as a card reader error.
						if (!impl.aliveWatcherEnabled) {
							log.trace("aliveWatcher stoped due to stop() method call");
							return;
						}
						else if (lastAlive == -1){
							log.warn("aliveWatcher stopped, cause:", ex);
							impl.stopAliveWatcher();
						} else {
							impl.aliveTimeoutCounter++;

							if (log.isErrorEnabled())
								log.error("Mifare card reader is NOT alive! (timeouts till rebooting: " + impl.aliveTimeoutCounter + "/3)", ex);
							log.debug("Try to reinit...");

							// After an error, lastAlive restarts from now, so the next timeout is
							// measured from this point and not from the old value. This is skipped
							// if a stop has set it to -1.
							CardReaderErrorNotifier notifier = impl.new CardReaderErrorNotifier();
							notifier.ex = ex;
							impl.notifyListeners(notifier);
							// only reset lastAlive if aliveWatcher not stopped
							// by stopAliveWatchter()
							if (lastAlive != -1)
								setLastAlive(System.currentTimeMillis());
						}
					}
				}
			}
			log.warn("mifare aliveWatcher stopped!");
		}

		public void setLastAlive(long lastAlive) {
			this.lastAlive = lastAlive;
		}
	}
}
