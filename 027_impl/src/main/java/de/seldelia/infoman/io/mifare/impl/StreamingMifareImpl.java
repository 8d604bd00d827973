package de.seldelia.infoman.io.mifare.impl;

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
 * Implementation using Observer pattern to react on send notifications from
 * Cardreader everytime there is a card in the field
 * 
 */
public class StreamingMifareImpl extends BinaryProtocolImpl implements Mifare
{
	/** logging */
	static final Log log = LogFactory.getLog(StreamingMifareImpl.class);
	/** Mifare antenna property, used to set a static value */
	protected final static String MIFARE_ANTENNA_SETTINGS = "mifare.antenna.settings";
	/** value in Cardereader set the 8 bit of register set the manual mode  */
	final static private int MANUAL_CONFIG = 0x80;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_0 = 0;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_1 = 1;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_2 = 2;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_3 = 3;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_4 = 4;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_5 = 5;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_6 = 6;
	/** the config parameters of the cardreader */
	final private static int CARDREADER_CONFIG_7 = 7;
	/** Last credential who is in the field of the mifare reader */
	protected String lastCardInFieldSN = "";
	/** mifare alive infos */
	boolean aliveWatcherEnabled = true;
	/** used to lock/access alive watcher */
	final Object aliveLock = new Object();
	/** all registered mifare listeners */
	private final Vector eventListeners = new Vector();
	/** watches the alive responses of the mifare reader */
	AliveWatcher aliveWatcher;
	
	/** the convertion of the output of the credential */
	private String credentialConversion = "none";
	/**
	 * Sends the alive commands and also passes on card numbers found in their replies.
	 * stopAliveWatcher interrupts and joins it.
	 */
	private Thread aliveThread;

	/** the alive command. to detect a to finished card these bytes have to be include */
	final byte[] aliveCommand = 
	{ 
			0x0d, (byte) 0xff, 0x71, 0x00, 0x04, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x0e,
			0x1e };
	/** The adjustment command for the Antenna, by setting the register */
	private final int[] antennaAdjustementConfiguration = {
			0x14, // Lenght of the command
			0xff, // address (default 255)
			0x81, // code (fixed value -127)
			0x83, // first command byte (from documentation -125)
			0x01, // 2nd command byte, setting all bits to 1 (default)
			0x38, // 3rd command byte, Type A mode type 3 setting (default)
			0x00, // Type B Mode where the driver gets switched on and off 5us early (default)
			0x0E, // max modulation of Antenna
			0x00, // min modulation of Antenna
			0x80, // override the bit in register 0x82 (+128)
			0x04, // Min Level (default = 43 => 0010 1011  = 4 + 8 (+32))
			0x00, // unknown
			0x00, // 2D7
			0x00, // 2D8
			0x00, // 2D9
			0x00, // 2DA
			0x03, // CW Conductance 
			0x00, // unknown 
			0x0D, // CRC low
			0x1A  // CRC high
	};
	/** Alive reponse, this is the reponse of the aliveCommand */
	final byte[] expectedAliveResponse = 
	{ 
			0x06, 0x00, 0x71, 0x00, (byte) 0xA7, (byte) 0xA1 };
	/** the expected config reponse */
	private final byte[] expectedConfigurationResponse = 
	{ 	0x06, 0x00, (byte) 0x81, 0x00, (byte) 0xAF, (byte) 0xDD };
	/** request the config parameters of the cardreader */
	private final int[] getCardreaderConfig = 
	{
		0x06, 0xFF, 0x80, 0x80, 0xAA, 0xBB
	};
	
	//Implementation Detail
	/** is needed if receive the card no. in more then one part */
	private byte[] tmpCardNo;
	/** converts the ASCII formatted HEX card no. before notifying the listeners */
	private boolean enabledASCIIformatedHEXconversion = true;
	
	/* configuration */
	/** counts the alive timeouts in a row */
	private int aliveTimeoutCounter = 0;
	/** the end index of conversion process whitin the received byte array of card def. 14 */
	private int convertEndIndex = 14;
	/** the start index of conversion process whitin the received byte array of card def. 0*/
	private int convertOffset = 0;
	/** expected message length of received line,if longer but this length match, the message gets substringed */
	int expectedMessageLength = 18;

	/** reinit amount for using long sleep time */
	private int reinitAmountForLongSleep = 10;
	/** restart counter  */
	private int restartCounter;

	/* config in miliseconds */
	/** alive interval for the mifare reader, if 0 the alive timeout is not checked */
	private long aliveInterval = 20000;
	/** time window in which a repeated card no. is not notified again */
	private long lastCardInFieldIgnoreTime = 2000;
	/** last card in field timestamp, used with lastCardInFieldSN */
	private long lastCardInFieldTimestamp = 0;
	/** long restart sleep time for the automatic restart of the cardreader, in ms. 20000 default */
	private long longRinitSleeptTime = 20000;
	/** short restart sleep time for the automatic restart of the cardreader, in ms. 0 default */
	private long shortRinitSleeptTime = 0;
	
	public StreamingMifareImpl()
	{
		super(log);
	}

	/**
	 * @see Mifare#addListener(MifareAdapterListener)
	 */
	public void addListener(MifareAdapterListener listener)
	{
		eventListeners.add(listener);
	}

	/**
	 * @see Mifare#getConvertEndIndex()
	 */
	public int getConvertEndIndex()
	{
		return convertEndIndex;
	}

	/**
	 * @see Mifare#getConvertOffset()
	 */
	public int getConvertOffset()
	{
		return convertOffset;
	}

	public String getCredentialConversion()
	{
		return credentialConversion;
	}

	/**
	 * @see Mifare#getExpectedMessageLength()
	 */
	public int getExpectedMessageLength()
	{
		return expectedMessageLength;
	}

	/**
	 * 
	 * @return longRinitSleeptTime
	 */
	public long getLongRinitSleeptTime()
	{
		return longRinitSleeptTime;
	}
	
	/**
	 * requests the given configuration parameter from the cardreader
	 * 	@see Mifare#getReaderConfig(int)
	 */
	public byte[] getReaderConfig( int configParameter ) throws IOException
	{
		// needed parameters
		/*
		 *	00 - Version
		 * 	01 - reserved
		 * 	02 - timeslop and defaults for the cardreader
		 * 	03 - Antenna Setting level and mode
		 * 	04 - rate / baudrate of uart interface
		 * 	05 - defaults about Wiegand Interface
		 * 	06 - defaults about blinker
		 * 	07 - Config of operation modes of reader
		 */
		if ( configParameter > 7 || configParameter < 0 )
		{
			throw new IllegalArgumentException("Not a valid Configuration Parameter" + configParameter);
		}
		
		// The request is built in the shared template array. For example, parameter 3 gives 0x83
		// at index 3, and that value stays in the array until the next call.
		getCardreaderConfig[3] = (MANUAL_CONFIG | configParameter);
		byte[] sendrequest    = appendCrcChecksum( getCardreaderConfig );
		
		log.trace("Sending the Request to the Cardreader" + sendrequest.toString());
		byte[] response = writeCommand(sendrequest, 2000);
		log.trace("Got the repsonse from Carcreader: " + response.toString());
		
		return response;
		
	}
	
	/**
	 * @see Mifare#getReinitAmountForLongSleep()
	 */
	public int getReinitAmountForLongSleep()
	{
		return reinitAmountForLongSleep;
	}
	
	/**
	 * 
	 * @return shortRinitSleeptTime
	 */
	public long getShortRinitSleeptTime()
	{
		return shortRinitSleeptTime;
	}

	/**
	 * init the antenna settings of the cardreader with the given properties
	 */
	public void init(Properties properties)
	{
		try
	    { 
		    int antennaSetting = -1;
		    String antennaSettings = properties.getProperty(MIFARE_ANTENNA_SETTINGS);
		    
		    // For "auto", antennaSetting stays -1. In manual mode that makes setAntennaAdjustement
		    // switch the reader back to auto; in auto mode -1 leaves the reader unchanged.
		    if(!antennaSettings.equals("auto"))
		    {
			    antennaSetting = Integer.valueOf(properties.getProperty(MIFARE_ANTENNA_SETTINGS));
			    
			    if ( antennaSetting > 0x0F )
			    {
			    	throw new IllegalArgumentException("Properties Value for Mifare Antenna wrong" + antennaSetting);
			    }
		    }
		    
		    byte[] cardreaderConfig = getReaderConfig(CARDREADER_CONFIG_3);
		    // Byte 10 of the config 3 reply holds the antenna mode: bit 7 means manual mode and
		    // bits 0-3 hold the level. As a signed byte it is negative when bit 7 is set, but
		    // masking with 0x80 still tests that bit.
		    int antennaSettingCardreader = cardreaderConfig[10];
		    
		    if( (antennaSettingCardreader & 0x80) > 0 )
		    {
		    	//the cardreader ist set to manual mode
		    	log.debug("cardreader is actually set to manual mode");
		    	
		    	if ( antennaSettingCardreader != antennaSetting )
		    	{
		    		
		    		log.debug("Changing the Antenna Setting for Cardreader from manual mode level: " + (antennaSettingCardreader & 0x0F) + " to : " +antennaSetting);
			    	setAntennaAdjustement(antennaSetting);
		    	}
		       	
		    }
		    else
		    {
		    	log.debug("cardreader is actually set to auto mode");
		    	
		    	if( antennaSetting >= 0 )
		    	{
		    		log.debug("Changing Antenna Setting for Cardreader from auto mode to manual mode, level: " + antennaSetting);
		    		setAntennaAdjustement(antennaSetting);
		    	}
		    }
		   
	    }
		catch (IOException ex) 
		{
			log.error("init() runs into", ex);
		}	
	}
	
	
	/**
	 * init with input, output stream
	 */
	public void init(InputStream in, OutputStream out)
	{
		setInputStream(in);
		setOutputStream(out);
	}

	/**
	 * @see Mifare#isConvertASCII()
	 */
	public boolean isConvertASCII()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#isEnabledASCIIformatedHEXconversion()
	 */
	public boolean isEnabledASCIIformatedHEXconversion()
	{
		return enabledASCIIformatedHEXconversion;
	}

	/**
	 * @see Mifare#removeListener(MifareAdapterListener)
	 */
	public void removeListener(MifareAdapterListener listener)
	{
		eventListeners.remove(listener);
	}

	/**
	 * @see Mifare#setAliveInterval(long)
	 */
	public void setAliveInterval(long interval)
	{
		if ( interval < -1 && interval > 600000 )
		{
			throw new IllegalArgumentException("AliveInterval has to be > -1 and < 600000");
		}
		this.aliveInterval = interval;
	}

	/**
	 * sets the Value of the Mifare antenna Adjustement
	 * 
	 * @param level manual level 0-14, any other value sets the auto mode
	 * 
	 */
	public void setAntennaAdjustement( int level )
	{
		try 
		{
			byte[] sendCmdAdjustement = new byte[20];
			// A level of 0-14 sets manual mode with that level, so 5 gives 0x85. Any other value
			// only clears bit 7 and keeps the level bits that the template held before.
			if( level >= 0 && level < 15)
			{
				// bit 0-3 holds the value the rest overrides the default
				antennaAdjustementConfiguration[10] = (0x80 | level);
				sendCmdAdjustement = appendCrcChecksum(antennaAdjustementConfiguration);
			} 
			else
			{
				// keep only the first 4 bits, this clears the manual mode bit
				antennaAdjustementConfiguration[10] &= 0x0F;
				sendCmdAdjustement = appendCrcChecksum(antennaAdjustementConfiguration);
				
			}
			
			byte[] response = writeCommand(sendCmdAdjustement, 2000);

			// Only the exact 6-byte acknowledge is accepted. Errors are logged here and never
			// reach the caller.
			if ( !Arrays.equals(response, expectedConfigurationResponse) )
			{
				throw new IOException("Cardreader answered with illegal answer" + response);
			}
			
		} catch (IOException ex) 
		{
			log.error("setAntennaAdjustement() runs into", ex);
		}
		
		
	}
	
	
	

	/**
	 * @see Mifare#setConvertASCII(boolean)
	 */
	public void setConvertASCII(boolean convertASCII)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#setConvertEndIndex(int)
	 */
	public void setConvertEndIndex(final int convertEndIndex)
	{
		this.convertEndIndex = convertEndIndex;
	}

	/**
	 * @see Mifare#setConvertOffset(int)
	 */
	public void setConvertOffset(final int convertOffset)
	{
		this.convertOffset = convertOffset;
	}

	/**
	 * @see Mifare#setCredentialConversion(String)
	 */
	public void setCredentialConversion(String type)
	{
		type = StringUtils.trimToEmpty(type);
		// Null or blank input becomes "", which is rejected as unknown.
		if ( !type.equals("none") && !( type.equals("lower")) && !(type.equals("upper")) )
			throw new IllegalArgumentException("unkown conversion type '" + type + "'");
		
		this.credentialConversion = type;
	}

	/**
	 * @see Mifare#setEnabledASCIIformatedHEXconversion(boolean)
	 */
	public void setEnabledASCIIformatedHEXconversion( final boolean convert )
	{
		this.enabledASCIIformatedHEXconversion = convert;
	}

	/**
	 * @see Mifare#setExpectedMessageLength(int)
	 */
	public void setExpectedMessageLength(final int expectedMessageLength)
	{
		this.expectedMessageLength = expectedMessageLength;
	}

	/**
	 * @see Mifare#setGreenLED(int)
	 */
	public void setGreenLED( final int state )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#setGreenLED(int, int)
	 */
	public void setGreenLED( final int state, final int finalState )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#setLED(int, int, int, int)
	 */
	public void setLED( final int ledGreenState, final int ledGreenFinalState,
			final int ledRedState, final int ledRedFinalState )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#setLastCardInFieldIgnoreTime(long)
	 */
	public void setLastCardInFieldIgnoreTime( final long ignoreTime )
	{
		this.lastCardInFieldIgnoreTime = ignoreTime;
	}
	
	/**
	 * 
	 * @param longRinitSleeptTime
	 */
	public void setLongRinitSleeptTime( final long longRinitSleeptTime )
	{
		if ( this.longRinitSleeptTime < 0 )
		{
			throw new IllegalArgumentException("cannot be less then 0");
		}
		
		this.longRinitSleeptTime = longRinitSleeptTime;
	}

	/**
	 * @see Mifare#setRedLED(int)
	 */
	public void setRedLED( final int state )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#setRedLED(int, int)
	 */
	public void setRedLED( final int state, final int finalState )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Mifare#setReinitAmountForLongSleep(int)
	 */
	public void setReinitAmountForLongSleep( final int reinitAmountForLongSleep )
	{
		if ( this.reinitAmountForLongSleep < 0 )
		{
			throw new IllegalArgumentException("cannot be less then 0");
		}
		
		this.reinitAmountForLongSleep = reinitAmountForLongSleep;
	}
	
	/**
	 * 
	 * @param shortRinitSleeptTime
	 */
	public void setShortRinitSleeptTime( final long shortRinitSleeptTime )
	{
		if ( this.shortRinitSleeptTime < 0 )
		{
			throw new IllegalArgumentException("cannot be less then 0");
		}
		
		this.shortRinitSleeptTime = shortRinitSleeptTime;
	}
	
	/**
	 * @see Mifare#start()
	 */
	public void start()
	{
		start(true);
	}

	/**
	 * @see Mifare#start(boolean)
	 */
	public void start( final boolean aliveWatcher )
	{
		log.trace("start()");
		// Reading starts before the alive watcher, so replies to alive commands can already be
		// received.
		startReading();
		if ( aliveWatcher )
		startAliveWatcher();
		log.trace("start() - done");
	}

	/**
	 * @see Mifare#startAliveWatcher()
	 */
	public void startAliveWatcher()
	{
		this.aliveWatcher = new AliveWatcher(this, "aliveWatcher");
		// As a daemon, the watcher does not keep the JVM running.
		aliveWatcher.setDaemon(true);
		aliveWatcher.start();
		// The flag must be true before the alive thread starts, or its loop would end at once
		// after an earlier stop.
		this.aliveWatcherEnabled = true;

		aliveThread = new Thread()
		{
			public void run()
			{
				log.trace("aliveWatcher started");
				try
				{
					while (aliveWatcherEnabled)
					{
						byte[] response = null;
						try
						{
							if ( !aliveWatcherEnabled )
								break;
							
							response = writeCommand(aliveCommand, 2000);
							
							// check if we have the full message
							if ( (response != null) && (ByteUtils.countIndexOf(response, (byte) '\n') > 0) )
							{
								int end;
								int start;
								byte[] cardNo;
								
								cardNo = new byte[expectedMessageLength];
								// The message is taken as the expectedMessageLength bytes ending
								// with the first '\n'. With the default 18 and '\n' at index 17,
								// start = 0 and end = 18. If the '\n' comes earlier, start is
								// negative and the copy throws; the catch below logs that.
								end = ByteUtils.indexOf(response, (byte) '\n') + 1;
								start = end - expectedMessageLength;
								System.arraycopy(response, start, cardNo, 0, cardNo.length);
								asyncResponse(cardNo);
								
								// cut the found message out of the response
								response = ByteUtils.cut(response, start, end);
							}
								
							
						} 
						catch (Exception ex)
						{
							// Errors during a stop are expected from the interrupt and are not
							// logged.
							if ( aliveWatcherEnabled )
							log.error("aliveWatcher() runs into", ex);
						}

						// is this enabled?
						if (log.isTraceEnabled())
							log.trace("response: '" + ByteUtils.toString(response) + "'");

						// is it an answer of alive?
						if (ByteUtils.equals(response, expectedAliveResponse))
						{
							aliveWatcher.setLastAlive(System.currentTimeMillis());
							synchronized (aliveLock)
							{
								aliveLock.notifyAll();
							}
						}

						// wait before sending the next alive command
						try
						{
							// An alive command is sent every 10 s. With the default aliveInterval
							// of 20000 ms, about two replies fall into each watch period.
							Thread.sleep(10000);
						} catch (InterruptedException ex)
						{
							// is this currently blocking an catching an
							// interupted exception?
							if ( aliveWatcherEnabled )
								log.error("aliveWatcherThread runs during sleep into", ex);
						}
					}
				} catch (Throwable ex)
				{
					log.error("aliveWatcher runs into", ex);
				}

				log.trace("aliveWatcher stopped");
			}
		};
		aliveThread.start();
	}

	/**
	 * @see Mifare#stop()
	 */
	public void stop()
	{
		log.trace("stop()");
		stopReading();
		stopAliveWatcher();
		log.trace("stop() - done");
	}

	/**
	 * @see Mifare#stopAliveWatcher()
	 */
	public void stopAliveWatcher()
	{
		if ( aliveWatcher == null )
			return;
		log.trace("stopAliveWatcher()");
		// The order matters. The flag is cleared first so that the catch blocks in both threads
		// treat the wake-ups below as a stop and not as errors. Then lastAlive = -1 ends the
		// watcher's loop, the interrupt breaks the alive thread's sleep, and notifyAll wakes the
		// watcher from its wait.
		this.aliveWatcherEnabled = false;
		aliveWatcher.setLastAlive(-1);
		aliveThread.interrupt();
		synchronized (aliveLock)
		{
			aliveLock.notifyAll();
		}
		try
		{
			// Waits at most 10 s, about one alive period, for the alive thread to end.
			aliveThread.join(10000);
		} catch (InterruptedException ex)
		{
			log.error("stopAliveWatcher() runs into", ex);
		}
		log.trace("stopAliveWatcher() - done");
	}

	/**
	 * handles a card no. received from the reader and notifies the listeners
	 */
	protected void asyncResponse( byte[] msg )
	{
		final long timestamp = System.currentTimeMillis();

		if (log.isTraceEnabled())
			log.trace("asyncResponse() " + ByteUtils.toString(msg));

		// check length and split line if too long
		if (msg.length > expectedMessageLength)
		{
			if (log.isWarnEnabled())
			{
				log.warn("Got more than one card no: " + ByteUtils.toString(msg)
						+ ". Splitting them and use one of them...");
			}
			// Picks the first piece that has the expected length and ends with "\r\n"; if none
			// does, the last piece is used.
			byte[][] b = ByteUtils.split(msg, (byte) '\n'); // TODO make
																// configurable!
			for (int i = 0; i < b.length; i++)
			{
				byte[] tmp = b[i];

				if ( (tmp.length == expectedMessageLength && tmp[tmp.length - 2] == '\r' && tmp[tmp.length - 1] == '\n') // last
																															// entry
																															// is
																															// an
																															// end
																															// char
						|| i + 1 == b.length )
				{
					msg = tmp;
					break;
				}
			}
		}

		// Parts are collected in tmpCardNo until they add up to exactly expectedMessageLength.
		// tmpCardNo is cleared only after a full-length number has been handled.
		if (msg.length != expectedMessageLength)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Got a part of a card no: " + ByteUtils.toString(msg));
			}
			tmpCardNo = ByteUtils.merge(tmpCardNo, msg);
			msg = tmpCardNo;
		}

		// valid card no. received?
		if (msg.length == expectedMessageLength)
		{
			String sn;
			if (this.enabledASCIIformatedHEXconversion)
			{
				sn = convertASCIIformattedHEX2ASCII(msg, convertOffset, convertEndIndex);
			} else
			{
				// Without conversion the raw bytes from convertOffset up to convertEndIndex are
				// decoded with the platform default charset.
				sn = new String(msg, convertOffset, convertEndIndex - convertOffset);
			}

			// check configured conversion type
			if (this.credentialConversion.equals("lower"))
			{
				sn = sn.toLowerCase();
			} else if (this.credentialConversion.equals("upper"))
			{
				sn = sn.toUpperCase();
			}

			// ignore repeated received card no within time window
			if ( !lastCardInFieldSN.equals(sn) ||
	                (timestamp - lastCardInFieldTimestamp) > lastCardInFieldIgnoreTime )
			{
				TagInTheFieldNotifier tagInTheFieldNotifier = new TagInTheFieldNotifier();
				tagInTheFieldNotifier.serialNumber = sn;
				notifyListeners(tagInTheFieldNotifier);
			}

			// update vars
			lastCardInFieldSN = sn;
			tmpCardNo = null;
		} else
		{
			if (log.isWarnEnabled())
			{
				log.warn("Got a incomplete card no: " + ByteUtils.toString(msg)
						+ ". Waiting for the other part.");
			}
		}

		// The timestamp is updated on every call, including partial ones. A card that keeps
		// sending within lastCardInFieldIgnoreTime (2000 ms by default) is therefore reported only
		// once.
		lastCardInFieldTimestamp = timestamp;
	}

	/**
	 * converts each pair of ASCII digits of the given array into a number and
	 * appends it to the result.
	 * 
	 * @param input the received bytes
	 * @param start - the start of conversion index of the byte array
	 * @param endIndex - the end index (exclusive) of the conversion
	 * @return the concatenated numbers as string
	 */
	protected String convertASCIIformattedHEX2ASCII( byte[] input, int start, int endIndex )
	{
		int n;

		StringBuffer output = new StringBuffer(endIndex / 2);
		for ( int index = start ; index < endIndex ; index += 2 )
		{

			// Each pair of ASCII digits is read as a two-digit decimal and then lowered by 30. For
			// example '4','1' gives 41 - 30 = 11. The result is appended as a decimal number
			// without padding, so a pair giving 3 adds "3" and not "03". The loop reads
			// input[index + 1], so endIndex - start should be even and within the array.
			n = ((10 * (input[index] - 48) + input[index + 1] - 48) - 30);
			output.append(n);
		}

		return output.toString();
	}

	/**
	 * resets the restart counter, as the reader delivers data again
	 */
	protected void dataRead( final byte[] line )
	{
		if (restartCounter != 0)
			restartCounter = 0;
	}

	/**
	 * checks if the given line is an async response or not. An async response
	 * is a message received from the mifare reader in the case a card lies in
	 * the field or if the reader is disconnected.
	 * 
	 * @param line
	 *            received byte array from reader
	 * @return true if line is an async message otherwise false
	 */
	protected boolean isAsyncResponse( final byte[] line )
	{
		// A line counts as async only if it contains neither the whole alive response nor any
		// single byte of it. For example, any line holding 0x00 or 0x71 is treated as not async.
		boolean async = !ByteUtils.includes(line, expectedAliveResponse);
		
	   
	    if ( async )
	    {
	    	for ( int i=0; i < expectedAliveResponse.length; i++ )
	    	{
	    		async = ByteUtils.indexOf(line, expectedAliveResponse[i] ) == -1;
	    		if ( !async )
	    		{
	    			break;
	    		}
	    	}
	    }
		
		
		return async;
	}

	/**
	 * a response is complete if its length equals the length given in its first byte
	 */
	protected boolean isResponseComplete( final ByteArrayOutputStream out ) throws IllegalStateException
	{
		if ( response == null )
		{
			throw new IllegalStateException("no response buffer found");
		}
		
		byte[] tmp = out.toByteArray();
		
		// The first byte holds the total length. For example, the alive response starts with 0x06
		// and is 6 bytes long. Since Java bytes are signed, a length byte of 0x80 or more never
		// matches.
		if ( tmp.length == tmp[0] )
		{
			return true;
		}
		return false;
	}

	/**
	 * notify all listener of mifare Adapter by executing the run method of the
	 * given Runner.
	 * 
	 * @param runner
	 *            wrapper for a event call (TagInTheFieldNotifier,
	 *            CardReaderErrorNotifier, AlifeNotifier)
	 */
	protected void notifyListeners( NotifyRunner runner )
	{
		// One runner object is reused, and its listener field is set again for each listener. A
		// Throwable from one listener is logged and does not stop the others.
		for ( Enumeration listeners = eventListeners.elements(); listeners.hasMoreElements(); ) // TODO use
																								// on
																								// other
																								// implementation
																								// of
																								// observer
																								// patter
		{
			runner.listener = (MifareAdapterListener) listeners.nextElement();

			try
			{
				runner.run();
			} catch (Throwable ex)
			{
				log.error("notifyListeners() runs into", ex);
				// continue with other listeners
			}
		}
	}

	/**
	 * waits before the automatic restart and notifies the listeners of the error
	 */
	protected void readingError( final IOException ex )
	{
		// The counter grows with each reading error in a row and is reset by dataRead. With the
		// defaults, errors 1 to 9 sleep shortRinitSleeptTime (0 ms), and from the 10th on each
		// sleeps longRinitSleeptTime (20000 ms) before the listeners are told.
		restartCounter++;
		if (log.isTraceEnabled())
			log.trace("automatic restart: " + restartCounter);
		
		long sleepTime = getSleepTime(restartCounter);
		
		try
		{
			if ( sleepTime > 0 )
			{
				if ( log.isTraceEnabled() )
					log.trace("waiting for connected cardreader... " + sleepTime + " ms");
				Thread.sleep(sleepTime);
			}
		} catch (InterruptedException e)
		{
			log.error("runs into", e);
		}

		CardReaderErrorNotifier notifer = new CardReaderErrorNotifier();
		notifer.ex = ex;
		notifyListeners(notifer);
	}

	
	/**
	 * CRC-16 over all bytes except the last two, using the reflected form of polynomial 0x1021
	 * (0x8408) with preset 0xFFFF and no final XOR. The int values are narrowed to bytes in the
	 * copy. The last two slots of the template are only placeholders, and they are overwritten in
	 * the copy with the CRC, low byte first.
	 */
	private byte[] appendCrcChecksum( int[] data ) 
	{
		
		final int CRC_POLYNOM = 0x8408;
	    final int CRC_PRESET  = 0xFFFF;
	    
	    byte[] data2 = new byte[data.length];
	    
	    int crc = CRC_PRESET;
	    
	    for (int i=0; i < data.length - 2; i++) 
	    {  // length without checksum
	    	crc ^= data[i];
	    	data2[i] = (byte) data[i];
	    	
	    	for (int j=0; j<8; j++) 
	    	{
	    		if ((crc & 0x01) > 0 ) 
	    		{
	    			crc = (crc >> 1) ^ CRC_POLYNOM;
	    		}
	    		else 
	    		{
	    			crc = crc >> 1;
	    		}

	    	}
	    }

	    data2[data2.length - 1] = (byte) ( crc >> 8 );
	    data2[data2.length - 2] = (byte) ( crc & 255 );
	    
	    return data2;
	}
	
	/**
	 * test the parameters of class aliveinterval and last alive on the parameter lastalive
	 * 
	 * @param lastAlive
	 * @throws IOException if more than the alive interval has passed since lastAlive
	 */
	private void checkAliveInterval( long lastAlive ) throws IOException
	{
		// An interval of 0 or below turns the timeout check off.
		if ( aliveInterval <= 0 )
		{
			return;
		}
		
		long diff = System.currentTimeMillis() - lastAlive;
		if (diff > aliveInterval)
		{
			throw new IOException("Mifare Card Reader alive timeout (last alive was at: "
					+ (new SimpleDateFormat("d. M. yyyy - h:m:s:S")).format(new Date(lastAlive)) + ")");

		}
	}
	
	/**
	 * This method calculates the sleep time if the counter is reached. The reached time is seen as a sign of the presence of a disconnected cardreader
	 * 
	 * @param counter
	 * @return longRinitSleeptTime if the counter is reached, otherwise shortRinitSleeptTime
	 */
	private long getSleepTime( int counter )
	{
		// The long sleep starts once counter reaches reinitAmountForLongSleep, not after it has
		// been exceeded.
		if ( counter < reinitAmountForLongSleep )
		{
			return shortRinitSleeptTime;
		}
		
		return longRinitSleeptTime;
	}
	
	/*
	 * event notifier classes ...
	 */
	/**
	 * TagInTheFieldNotifier
	 */
	class TagInTheFieldNotifier extends NotifyRunner
	{
		/** the card no. to notify the listener */
		protected String serialNumber;

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			listener.mifareTagInTheField(serialNumber);
		}
	}

	/**
	 * CardReaderErrorNotifier
	 */
	class CardReaderErrorNotifier extends NotifyRunner
	{
		protected Throwable ex;

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			listener.mifareError(ex);
		}
	}

	/**
	 * AlifeNotifier
	 */
	class AlifeNotifier extends NotifyRunner
	{
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			listener.mifareAlive();
		}
	}

	/**
	 * NotifyRunner
	 */
	abstract class NotifyRunner implements Runnable
	{
		/** the target listener */
		protected MifareAdapterListener listener;
	}

	/**
	 * checks the status of the mifare reader. If the alive message is received
	 * we trigger the java object lock. If timout occurs or a exception will be
	 * thrown we notify the listeners with an error.
	 */
	static class AliveWatcher extends Thread
	{
		private long lastAlive;
		private final StreamingMifareImpl impl;

		/**
		 * @param impl reference of the corresponding implementation
		 */
		public AliveWatcher( StreamingMifareImpl impl )
		{
			this.impl = impl;
			// Starting from now gives the reader one full interval for its first reply.
			lastAlive = System.currentTimeMillis();
		}

		/**
		 * @param name of the thread
		 * @param impl reference of the corresponding implementation
		 */
		public AliveWatcher( StreamingMifareImpl impl, String name )
		{
			super(name);
			this.impl = impl;
			lastAlive = System.currentTimeMillis();
		}

		/**
		 * start the thread for the internal time intervall.
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			log.debug("mifare aliveWatcher started");
			
			// -1 is the stop mark set by stopAliveWatcher.
			while ( lastAlive != -1 )
			{
				log.trace("wait for alive or timeout");

				synchronized ( impl.aliveLock )
				{
					try
					{
						// With aliveInterval 0 or below this waits until notified, and
						// checkAliveInterval then never throws. So each alive reply produces one
						// alive notification. Otherwise the wait ends after at most aliveInterval
						// ms, and the check decides whether a reply came in time.
						impl.aliveLock.wait(Math.max(0, impl.aliveInterval));
						
						impl.checkAliveInterval(lastAlive);
						
						log.debug("is alive");
						impl.notifyListeners(impl.new AlifeNotifier());
						// The timeout counter is reset only after a successful check.
						impl.aliveTimeoutCounter = 0;
						
					} catch (Throwable ex)
					{
						// exit the thread, cause this is not longer needed
						if ( !(impl.aliveWatcherEnabled) )
						{
							log.trace("aliveWatcher stoped due to stop() method call");
							return;
						} else if ( lastAlive == -1 )
						{
							log.warn("aliveWatcher stopped, cause:", ex);
							impl.stopAliveWatcher();
						} else
						{ // handle alive timeout
							impl.aliveTimeoutCounter++;

							if (log.isErrorEnabled())
							{
								log.error("Mifare card reader is NOT alive! (timeouts till rebooting: "
										+ impl.aliveTimeoutCounter + "/3)", ex);
							}

							log.debug("Try to reinit...");
							CardReaderErrorNotifier notifier = impl.new CardReaderErrorNotifier();
							notifier.ex = ex;
							impl.notifyListeners(notifier);
							
							// reset the timestamp unless the watcher has been stopped
							if ( lastAlive != -1 )
							{
								setLastAlive( System.currentTimeMillis() );
							}
							
						}
					}
				}
			}
			
			// has been stopped
			log.warn("mifare aliveWatcher stopped!");
		}

		/**
		 * resets the last alive timestamp to the given value of long.
		 * @param lastAlive
		 */
		public void setLastAlive( long lastAlive )
		{
			this.lastAlive = lastAlive;
		}
	}
}
