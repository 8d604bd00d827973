/*
 * Drives a card reader over a CAN bus. Command and response identifiers are derived from an 11-bit
 * base id, and incoming frames are dispatched by id to card-recognized, heartbeat or
 * alternative-base-id handling. Card data is turned into a credential string, pushed to the
 * registered listeners and then acknowledged. LED setters send a synchronous set command and
 * record the expected state with its response timestamp; heartbeats carry the reader's actual LED
 * states and trigger a resend when they disagree with a newer expectation. A timer task checks
 * every 10 s that a heartbeat arrived, reports an error once per outage, and arms an alive event
 * for the next frame.
 */
package de.seldelia.infoman.io.mifare.impl;

import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.io.can.CANMessageFilter;
import de.seldelia.infoman.io.can.CANReceiver;
import de.seldelia.infoman.io.can.CANTimestamp;
import de.seldelia.infoman.io.mifare.Mifare;
import de.seldelia.infoman.io.mifare.MifareAdapterListener;
import de.seldelia.infoman.io.mifare.MifareException;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the Mifare interface - it talks directly with a card
 * reader over a CanBus.
 */
public class CANMifareImpl implements Mifare, CANReceiver
{

	/**
	 * The logger.
	 */
	private final static Log log = LogFactory.getLog( CANMifareImpl.class );

	/**
	 * Default timeout for alive CAN HeartBeat messages.
	 */
	private final static int DEFAULT_HEARTBEAT_TIMEOUT = 10000;

	/**
	 * Offset to identifier specified for HeartBeat messages.
	 */
	protected final static int HEARTBEAT_MSG_ID_OFFSET = 0x18;

	/**
	 * Offset to identifier specified for CardRecognized messages.
	 */
	protected final static int CARD_RECOGNIZED_MSG_ID_OFFSET = 0x1B;

	/**
	 * LED State for 'don't care'.
	 */
	private final static int LED_DONT_CARE = 0xff;

	/**
	 * The State OK State indicator.
	 * Must correspond to the setting on the CAN card reader.
	 */
	private final static int CARD_READER_OK = 0x00;

	/**
	 * The error state indicator.
	 * Must correspond to the setting on the CAN card reader.
	 */
	private final static int CARD_READER_ERROR = 0xFF;

	/**
	 * Status value in the first heartbeat byte for which heartBeatEvent skips LED synchronisation.
	 */
	private final static int CARD_READER_CONFIG_ERROR = 0xAA;

	/**
	 * The given CanBus that's used to talk with the card reader.
	 */
	private final CANBus can;

	/**
	 * We use a single read-timer to check after the HeartBeat timeout.
	 */
	private final Timer timer = new Timer();

	/**
	 * List of MifareAdapterListener.
	 */
	private final Vector eventListeners = new Vector();

	/**
	 * Message ID used as base offset for all CAN card reader commands.
	 */
	private final int baseMessageId;

	/**
	 * Used to send a (any) confirmation after a CardRecognized event received.
	 */
	private CANMessage confirmDataCmd;

	/**
	 * Used for fire a read firmware configuration message on the card reader.
	 */
	private CANMessage readFirmwareCmd;

	/**
	 * Used for fire a read current LED configuration message on the card
	 * reader.
	 */
	private CANMessage readLEDcmd;

	/**
	 * Used to set changed baseId back to InfoMan standard.
	 */
	private CANMessage baseIdBackToNormalConfigCmd;

	/**
	 * Used for filter received messages after card reader was recognized
	 * something.
	 */
	private CANMessageFilter cardRecognizedFilter;

	/**
	 * Used for filter received messages after card reader fire an keep alive
	 * message.
	 */
	private CANMessageFilter heartbeatFilter;

	/**
	 * same as heartbeatFilter - but for the allbaseId changed Reader
	 */
	private CANMessageFilter heartbeatHigherFilter;

	/**
	 * Created by start and cancelled by stop; heartBeatEvent and stop dereference it, so both
	 * assume start has run.
	 */
	private HeartbeatTimeoutTask heartBeatTimeoutTask;

	/**
	 * Guards greenLEDstate and greenLEDSetTimestamp as a pair, so a heartbeat never compares
	 * against a half-written update.
	 */
	private final Object greenLEDsync = new Object();

	private final Object redLEDsync = new Object();

	/**
	 * Timestamp of the last green set response; heartbeats older than this are not used to correct
	 * the green LED.
	 */
	private CANTimestamp greenLEDSetTimestamp;

	private CANTimestamp redLEDSetTimestamp;

	/**
	 * (String) Mode of credential conversion - 'lower', 'upper' or 'none'.
	 */
	private String credentialConversion = "none";

	/**
	 * When true, formatCardData decodes the bytes from convertOffset up to convertEndIndex as text
	 * instead of rendering the whole array as hex.
	 */
	private boolean convertASCII;

	/**
	 * Set by bus errors and missed heartbeats; the next heartbeat or card frame fires mifareAlive
	 * once and clears it. It is volatile because the timer thread, the bus callbacks and the card
	 * path all write it.
	 */
	private volatile boolean fireNextHeartBeatEvent;

	/**
	 * baseMessageId + 0x1B, matched in canBusOnMessage.
	 */
	private int cardRecognizedMessageId;

	/**
	 * Index of the last character that should be converted when converting to
	 * ASCII. Exclusive.
	 */
	private int convertEndIndex;

	/**
	 * Start index into the card data for the ASCII decode; the decoded length is convertEndIndex
	 * minus this.
	 */
	private int convertOffset;

	private int expectedMessageLength;

	/**
	 * Expected green state packed as state + (finalState << 8); for example state 3 with final
	 * state 1 is stored as 3 + 256 = 259.
	 */
	private int greenLEDstate;

	/**
	 * baseMessageId + 0x18; for base 0x100 this is 0x118.
	 */
	private int heartbeatMessageId;

	/**
	 * baseMessageId + 0x40 + 0x18, only set when automaticBaseIdFixEnabled; for base 0x100 this is
	 * 0x158.
	 */
	private int heartbeatHigherMessageId;

	private int redLEDstate;

	/**
	 * baseMessageId + 0x0E, the id writeSynchrone waits for after a set-LED command.
	 */
	private int setLEDresponseMsgId;

	/**
	 * Read from the property mifare.can.fixAlternativeBaseId; gates the alternative heartbeat
	 * filter, its listener and the dispatch to fixCardReaderBaseId.
	 */
	private boolean automaticBaseIdFixEnabled;

	/**
	 * Validates the bus, the 11-bit range 0..0x7FF and the properties before deriving ids. For
	 * base 0x100 the card frames arrive on 0x11B, heartbeats on 0x118 and LED responses on 0x10E.
	 */
	public CANMifareImpl( Properties properties, CANBus can, int baseMessageId )
	{
		if ( can == null )
			throw new IllegalArgumentException( "parameter 'can' cannot be null" );

		if ( !( baseMessageId >= 0 && baseMessageId <= 0x7FF ) )
			throw new IllegalArgumentException( "base message id must be a valid 11-bit identifier" );

		if ( properties == null )
			throw new IllegalArgumentException( "parameter 'properties' cannot be null" );

		this.can = can;
		this.baseMessageId = baseMessageId;

		setupCommandsAndFilters( properties );
	}

	/**
	 * Derives ids and filters without a bus and without the 11-bit range check; can stays null, so
	 * only methods that never touch the bus can be used on such an instance.
	 */
	protected CANMifareImpl( Properties properties, int baseMessageId )
	{
		if ( properties == null )
			throw new IllegalArgumentException( "parameter 'properties' cannot be null" );

		this.can = null;
		this.baseMessageId = baseMessageId;

		setupCommandsAndFilters( properties );
	}

	public void addListener( MifareAdapterListener listener )
	{
		// Checks and adds under the Vector's lock, so concurrent registrations cannot insert the
		// same listener twice and each listener gets one callback per event.
		synchronized ( this.eventListeners )
		{
			if ( ! this.eventListeners.contains( listener ) )
				this.eventListeners.add( listener );
		}
	}

	public void canBusOnError( IOException ex )
	{
		// Arms the alive flag so listeners learn of recovery on the next good frame, then forwards
		// the failure to them.
		log.error( "runs into", ex );
		this.fireNextHeartBeatEvent = true;
		this.fireMifareError( ex );
	}

	public void canBusOnMessage( CANMessage msg )
	{
		// Dispatch is by exact id; the alternative heartbeat id is only honoured when the fix is
		// enabled, and any other frame is only traced.
		if ( msg.getId() == this.cardRecognizedMessageId )
			this.cardRecognized( msg );
		else if ( msg.getId() == this.heartbeatMessageId )
			this.heartBeatEvent( msg );
		else if ( automaticBaseIdFixEnabled && msg.getId() == this.heartbeatHigherMessageId)
			this.fixCardReaderBaseId();
		else if ( log.isTraceEnabled() )
			log.trace( "received unkown message: " + msg );
	}

	/**
	 * @return the convertEndIndex
	 */
	public int getConvertEndIndex()
	{
		return convertEndIndex;
	}

	/**
	 * @return the convertOffset
	 */
	public int getConvertOffset()
	{
		return convertOffset;
	}

	/**
	 * @return the credentialConversion
	 */
	public String getCredentialConversion()
	{
		return credentialConversion;
	}

	/**
	 * @return the expectedMessageLength
	 */
	public int getExpectedMessageLength()
	{
		return expectedMessageLength;
	}

	public long getLongRinitSleeptTime()
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	public int getReinitAmountForLongSleep()
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	public long getShortRinitSleeptTime()
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	public void init( Properties properties )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	/**
	 * @return true if the credential converted to convertASCII before
	 */
	public boolean isConvertASCII()
	{
		return convertASCII;
	}

	public boolean isEnabledASCIIformatedHEXconversion()
	{
		throw new UnsupportedOperationException();
	}

	public void removeListener( MifareAdapterListener listener )
	{

		this.eventListeners.remove( listener );
	}

	/**
	 * @param convertASCII
	 *           the convertASCII to set
	 */
	public void setConvertASCII( boolean convertASCII )
	{
		this.convertASCII = convertASCII;
	}

	/**
	 * @param convertEndIndex
	 *           the convertEndIndex to set
	 */
	public void setConvertEndIndex( int convertEndIndex )
	{
		this.convertEndIndex = convertEndIndex;
	}

	/**
	 * @param convertOffset
	 *           the convertOffset to set
	 */
	public void setConvertOffset( int convertOffset )
	{
		this.convertOffset = convertOffset;
	}

	/**
	 * Sets the conversion mode (if any).
	 * 
	 * @param credentialConversion
	 *           (String) Mode of credential conversion - 'lower', 'upper' or
	 *           'none'.
	 */
	public void setCredentialConversion( String credentialConversion )
	{
		// trimToEmpty turns null into an empty string, which is then rejected as unknown; " upper
		// " is accepted as "upper".
		credentialConversion = StringUtils.trimToEmpty( credentialConversion );

		if ( credentialConversion.equals( "none" ) || credentialConversion.equals( "lower" )
				|| credentialConversion.equals( "upper" ) )
			this.credentialConversion = credentialConversion;
		else
			throw new IllegalArgumentException( "unkown conversion type '" + credentialConversion + "'" );
	}

	public void setEnabledASCIIformatedHEXconversion( boolean enabledASCIIformatedHEXconversion )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @param expectedMessageLength
	 *           the expectedMessageLength to set
	 */
	public void setExpectedMessageLength( int expectedMessageLength )
	{
		this.expectedMessageLength = expectedMessageLength;
	}

	/**
	 * Sets the state of the GreenLED.
	 * The final state is set to 2.
	 * 
	 * @param state
	 */
	public void setGreenLED( int state ) throws IOException
	{
		// Uses final state 2, which also makes the stored expectation compare the state itself in
		// isLEDstateEqual.
		this.setGreenLED( state, 2 );
	}

	/**
	 * Sets the state of the GreenLED.
	 * The final state can be configured.
	 * 
	 * @param state
	 */
	public void setGreenLED( int state, int finalState ) throws IOException
	{
		checkLEDState( state, finalState );

		// The lock is held across the bus round trip so a heartbeat sync cannot interleave with
		// this update; syncGreenLEDState calls back in while already holding the same monitor,
		// which Java allows.
		synchronized ( this.greenLEDsync )
		{
			CANMessage response;

			// Stays null if writeSynchrone throws or the response carries no timestamp, and the
			// finally block then falls back to the wall clock.
			CANTimestamp responseTimestamp = null;
			try
			{
				response = this.can.writeSynchrone(
						this.createSetLEDMessage( state, finalState, LED_DONT_CARE, LED_DONT_CARE ),
						this.setLEDresponseMsgId );
				responseTimestamp = response.getTimestamp();
			}
			finally
			{
				// Runs even when the write throws, so the expectation is recorded and a later
				// heartbeat can resend it; the exception still propagates afterwards.
				if ( responseTimestamp == null )
				{
					responseTimestamp = new CANTimestamp( System.currentTimeMillis() );
				}

				// keep the newest expected state to handle this at the keep alive
				// event.
				this.greenLEDstate = state + ( finalState << 8 );

				// keep the timestamp to prove the out of date green set message at
				// the keep alive event.
				this.greenLEDSetTimestamp = responseTimestamp;
			}

			// The reader echoes the green state in data byte 0. A single retry follows, and a
			// second mismatch throws with the response bytes as text; the retry leaves the stored
			// timestamp unchanged.
			if ( response.getData()[0] != state )
			{
				// retry once if the reader didn't confirm the state
				response = this.can.writeSynchrone(
						this.createSetLEDMessage( state, finalState, LED_DONT_CARE, LED_DONT_CARE ),
						this.setLEDresponseMsgId );
				if ( response.getData()[0] != state )
					throw new IOException( ByteUtils.toString( response.getData() ) );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * de.seldelia.infoman.io.mifare.Mifare#setLED(int, int, int, int)
	 */
	public void setLED( int ledGreenState, int ledGreenFinalState, int ledRedState, int ledRedFinalState )
			throws IOException
	{
		// Both pairs are validated before anything is sent, so an invalid red value never sends a
		// green change.
		checkLEDState( ledGreenState, ledGreenFinalState );
		checkLEDState( ledRedState, ledRedFinalState );

		// One frame carries both LEDs. There is no lock during the write, and unlike the
		// single-LED setters the expectation is recorded only after a response arrives.
		final CANMessage response = this.can.writeSynchrone(
				this.createSetLEDMessage( ledGreenState, ledGreenFinalState, ledRedState, ledRedFinalState ),
				this.setLEDresponseMsgId );

		CANTimestamp responseTimestamp = response.getTimestamp();
		if ( responseTimestamp == null )
			responseTimestamp = new CANTimestamp( System.currentTimeMillis() );
		synchronized ( this.greenLEDsync )
		{
			this.greenLEDstate = ledGreenState + ( ledGreenFinalState << 8 );
			this.greenLEDSetTimestamp = responseTimestamp;
		}
		synchronized ( this.redLEDsync )
		{
			this.redLEDstate = ledRedState + ( ledRedFinalState << 8 );
			this.redLEDSetTimestamp = responseTimestamp;
		}

		// Byte 0 must echo green and byte 1 red; there is no retry here.
		if ( response.getData()[0] != ledGreenState || response.getData()[1] != ledRedState )
			throw new IOException( ByteUtils.toString( response.getData() ) );
	}

	public void setLastCardInFieldIgnoreTime( long ignoreTime )
	{/* not implemented */
	}

	public void setLongRinitSleeptTime( long longRinitSleeptTime )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	/**
	 * Sets the state of the RedLED.
	 * The final state is set to 2.
	 * 
	 * @param state
	 */
	public void setRedLED( int state ) throws IOException
	{
		this.setRedLED( state, 2 );
	}

	/**
	 * Sets the state of the RedLED.
	 * The final state can be configured.
	 * 
	 * @param state
	 */
	public void setRedLED( int state, int finalState ) throws IOException
	{
		checkLEDState( state, finalState );

		// Same flow as setGreenLED, but green is sent as 0xFF and the echo is checked in data byte
		// 1.
		synchronized ( this.redLEDsync )
		{
			CANMessage response;
			CANTimestamp responseTimestamp = null;
			try
			{
				response = this.can.writeSynchrone(
						this.createSetLEDMessage( LED_DONT_CARE, LED_DONT_CARE, state, finalState ),
						this.setLEDresponseMsgId );
				responseTimestamp = response.getTimestamp();
			}
			finally
			{
				if ( responseTimestamp == null )
				{
					responseTimestamp = new CANTimestamp( System.currentTimeMillis() );
				}
				this.redLEDstate = state + ( finalState << 8 );
				this.redLEDSetTimestamp = responseTimestamp;
			}

			if ( response.getData()[1] != state )
			{
				// retry once if the reader didn't confirm the state
				response = this.can.writeSynchrone(
						this.createSetLEDMessage( LED_DONT_CARE, LED_DONT_CARE, state, finalState ),
						this.setLEDresponseMsgId );
				if ( response.getData()[1] != state )
					throw new IOException( ByteUtils.toString( response.getData() ) );
			}
		}
	}

	public void setReinitAmountForLongSleep( int reinitAmountForLongSleep )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	public void setShortRinitSleeptTime( long shortRinitSleeptTime )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	public void start() throws IOException
	{
		log.trace( "start() begin" );
		boolean wasStarted = false;
		// The bus is closed while filters are added and reopened only if it was open before.
		if ( this.can.isOpen() )
		{
			this.can.close();
			wasStarted = true;
		}

		this.can.addFilter( cardRecognizedFilter );
		this.can.addFilter( heartbeatFilter );
		if(automaticBaseIdFixEnabled)
			this.can.addFilter( heartbeatHigherFilter );

		// Registers for -1 as well as each filter id; every accepted frame reaches
		// canBusOnMessage, which sorts by id.
		this.can.addListener( -1L, this );
		this.can.addListener( cardRecognizedFilter.getId(), this );
		this.can.addListener( heartbeatFilter.getId(), this );
		if(automaticBaseIdFixEnabled)
			this.can.addListener( heartbeatHigherFilter.getId(), this );

		// A fresh task is needed on each start because a TimerTask that has been scheduled cannot
		// be scheduled again. The first check runs after 10 s and then every 10 s.
		this.heartBeatTimeoutTask = new HeartbeatTimeoutTask( this );
		this.timer.schedule( this.heartBeatTimeoutTask, DEFAULT_HEARTBEAT_TIMEOUT,
				DEFAULT_HEARTBEAT_TIMEOUT );

		if ( wasStarted )
			this.can.open();
		log.debug( "start() done" );
	}

	public void stop() throws IOException
	{
		log.trace( "stop() begin" );
		// Listeners are removed first so no frames are dispatched while the bus is closed and the
		// filters are taken off.
		this.can.removeListener( -1L, this );
		this.can.removeListener( this.cardRecognizedFilter.getId(), this );
		this.can.removeListener( this.heartbeatFilter.getId(), this );

		// Cancelling the task stops further timeout checks; the shared Timer thread itself keeps
		// running.
		this.heartBeatTimeoutTask.cancel();

		boolean wasStarted = false;
		if ( this.can.isOpen() )
		{
			this.can.close();
			wasStarted = true;
		}

		this.can.removeFilter( cardRecognizedFilter );
		this.can.removeFilter( heartbeatFilter );

		if ( wasStarted )
			this.can.open();
		log.debug( "stop() done" );
	}

	/**
	 * Called on CanBus message, that's have the card recognized offset.
	 * We format the card data, notify the listeners and confirm the received
	 * data.
	 * 
	 * @param msg the received message
	 */
	protected void cardRecognized( CANMessage msg )
	{
		if ( log.isTraceEnabled() )
			log.trace( "cardRecognized() " + msg );

		// Recovery is signalled before the tag event, so listeners see alive before the first card
		// after an outage.
		if(fireNextHeartBeatEvent){
			log.trace( "cardRecognized() fireMifareAlive" );
			this.fireMifareAlive();
			fireNextHeartBeatEvent = false;
		}

		this.fireMifareTagInField( this.formatCardData( msg.getData() ) );

		try
		{
			// Acknowledges the frame with the confirm command on baseMessageId + 0x1A; a write
			// failure goes through canBusOnError, which also arms the alive flag.
			this.can.write( confirmDataCmd );
		}
		catch ( IOException ex )
		{
			this.canBusOnError( ex );
		}

	}

	protected void checkLEDState( int state, int finalState )
	{
		// Accepts states 0 to 3 and final states 0 to 2; anything else throws
		// IllegalArgumentException before any frame is built.
		switch ( state )
		{
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		default:
			throw new IllegalArgumentException( "unkown LED state " + state );
		}

		switch ( finalState )
		{
		case 0:
		case 1:
		case 2:
			break;
		default:
			throw new IllegalArgumentException( "unkown LED finalstate " + finalState );
		}
	}

	protected CANMessage createSetLEDMessage( int ledGreenState, int ledGreenFinalState, int ledRedState,
			int ledRedFinalState )
	{
		// The frame goes to baseMessageId + 0x0F with data [0x01, green, greenFinal, red,
		// redFinal]; setGreenLED(3, 1) sends [0x01, 3, 1, 0xFF, 0xFF].
		return new CANMessage( this.baseMessageId + 0x0F, new int[] { 0x01, ledGreenState, ledGreenFinalState,
				ledRedState, ledRedFinalState } );
	}

	protected void fireMifareAlive()
	{
		// Each listener runs inside its own try/catch on Throwable, so one failing listener
		// neither stops the rest nor escapes into the bus or timer thread.
		final Enumeration en = this.eventListeners.elements();
		while ( en.hasMoreElements() )
		{
			final MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
			try
			{
				listener.mifareAlive();
			}
			catch ( Throwable t )
			{
				log.error( "runs during notify listener into", t );
			}
		}
	}

	protected void fireMifareDebug( String msg )
	{
		// Used by the timeout task to report that heartbeats came back after an outage.
		final Enumeration en = this.eventListeners.elements();
		while ( en.hasMoreElements() )
		{
			final MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
			try
			{
				listener.mifareDebug( msg );
			}
			catch ( Throwable t )
			{
				log.error( "runs during notify listener into", t );
			}
		}
	}

	protected void fireMifareError( Throwable ex )
	{
		// Called from bus callbacks and from the timer thread, so listeners may receive errors on
		// either thread.
		final Enumeration en = this.eventListeners.elements();
		while ( en.hasMoreElements() )
		{
			final MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
			try
			{
				listener.mifareError( ex );
			}
			catch ( Throwable t )
			{
				log.error( "runs during notify listener into", t );
			}
		}
	}

	protected void fireMifareTagInField( String serialNumer )
	{
		// Receives the credential string built by formatCardData.
		final Enumeration en = this.eventListeners.elements();
		while ( en.hasMoreElements() )
		{
			final MifareAdapterListener listener = (MifareAdapterListener) en.nextElement();
			try
			{
				listener.mifareTagInTheField( serialNumer );
			}
			catch ( Throwable t )
			{
				log.error( "runs during notify listener into", t );
			}
		}
	}

	protected String formatCardData( byte[] cardData )
	{
		String credentials;
		// new String(bytes, offset, length) uses the platform default charset; with offset 2 and
		// end index 10 it decodes 8 bytes, and indexes outside the array throw
		// IndexOutOfBoundsException.
		if ( this.convertASCII )
			credentials = new String( cardData, this.convertOffset, this.convertEndIndex - this.convertOffset );
		else
			credentials = ByteUtils.toHexString( cardData );

		// Case conversion applies to both the hex and the ASCII form; "none" leaves the string as
		// built.
		if ( this.credentialConversion.equals( "lower" ) )
			credentials = credentials.toLowerCase();
		else if ( this.credentialConversion.equals( "upper" ) )
			credentials = credentials.toUpperCase();

		return credentials;
	}

	protected int getFinalState( int expectedState )
	{
		// Drops the low byte of the packed state; 259 >> 8 gives final state 1.
		return expectedState >> 8;
	}

	protected void heartBeatEvent( CANMessage msg )
	{
		log.trace( "heartBeatEvent received" );
		// Tells the timeout task that the reader is alive in the current window.
		this.heartBeatTimeoutTask.heartbeatReceived = true;

		if(this.fireNextHeartBeatEvent){
			log.trace( "heartBeatEvent() fireMifareAlive" );
			this.fireMifareAlive();
			fireNextHeartBeatEvent = false;
		}

		// An empty heartbeat still counts as alive but carries no status to sync.
		if ( msg.getLength() >= 1 )
		{
			// byte2int gives the unsigned status. Outside the two error values, the high nibble is
			// the green state and the low nibble the red state; 0x31 means green 3 and red 1.
			final int state = ByteUtils.byte2int( msg.getData()[0] );
			switch ( state )
			{
			case CARD_READER_ERROR:
				log.debug( "heartBeatEvent() CardReader error" );
			break;
			case CARD_READER_CONFIG_ERROR:
				log.debug( "CardReader config error; not yet initialized" );
			break;
			default:
			{
				final CANTimestamp timestamp = msg.getTimestamp();
				this.syncRedLEDState( timestamp, state );
				this.syncGreenLEDState( timestamp, state );
			}
			}

			// some traces
			if ( log.isTraceEnabled() )
				log.trace( "heartBeatEvent() receivedState: " + Integer.toHexString( state ) + ", redLEDState: ("
						+ ( this.redLEDstate & 0xFF ) + "," + ( this.redLEDstate >> 8 ) + "), greenLEDState: ("
						+ ( this.greenLEDstate & 0xFF ) + "," + ( this.greenLEDstate >> 8 ) + ")" );
		}
	}

	protected boolean isLEDstateEqual( int expectedState, int currentState )
	{
		// States 0 and 1 compare directly. For 2 and 3, marked as blinking in the code's comment,
		// the final state is compared unless it is 2, in which case the state itself is. With
		// expectation 259 (state 3, final 1), a reported 1 counts as equal. Unknown values count
		// as equal so that no resend is triggered.
		final int maskedExpectedState = expectedState & 0xFF;
		switch ( maskedExpectedState )
		{
		case 0:
		case 1:
			return currentState == maskedExpectedState;
		case 2:
		case 3:
		{
			final int finalState = this.getFinalState( expectedState );
			// blink means random state everytime
			// so compare the final state
			if ( finalState == 2 )
			{
				// then we can be the final state
				return maskedExpectedState == currentState;
			}
			else
			{
				return finalState == currentState;
			}
		}
		default:
			if ( log.isTraceEnabled() )
				log.trace( "isLEDstateEqual() unkown expectedState: " + expectedState );
			// we cannot decide here - so return an positive answer :-)
			return true;
		}
	}

	/**
	 * Derives all ids from baseMessageId. The filter intervals are passed as they stand to
	 * CANMessageFilter.setInterval.
	 */
	private void setupCommandsAndFilters( Properties properties )
	{
		this.cardRecognizedMessageId = baseMessageId + CARD_RECOGNIZED_MSG_ID_OFFSET;
		this.cardRecognizedFilter = new CANMessageFilter( cardRecognizedMessageId );
		this.cardRecognizedFilter.setInterval( 1 );

		this.heartbeatMessageId = baseMessageId + HEARTBEAT_MSG_ID_OFFSET;
		this.heartbeatFilter = new CANMessageFilter( heartbeatMessageId );
		this.heartbeatFilter.setInterval( 5000 );

		this.automaticBaseIdFixEnabled = ConfigParserUtil
				.parseBoolean( properties.getProperty( "mifare.can.fixAlternativeBaseId" ) );
		if(this.automaticBaseIdFixEnabled){
			this.heartbeatHigherMessageId = baseMessageId + 0x40 + HEARTBEAT_MSG_ID_OFFSET;
			this.heartbeatHigherFilter = new CANMessageFilter( this.heartbeatHigherMessageId );
			this.heartbeatHigherFilter.setInterval( 5000 );
		}

		this.readFirmwareCmd = new CANMessage( this.baseMessageId + 1, new int[] { 0x00 } );
		this.confirmDataCmd = new CANMessage( this.baseMessageId + 0x1A, new int[] { 0x00 } );

		this.readLEDcmd = new CANMessage( this.baseMessageId + 0x0F, new int[] { 0x00 } );
		this.setLEDresponseMsgId = this.baseMessageId + 0x0E;

		// Uses a fixed id that is independent of baseMessageId.
		this.baseIdBackToNormalConfigCmd = new CANMessage( 0x2C3, new int[]{0});
	}

	protected void syncGreenLEDState( CANTimestamp timestamp, int keepAliveState )
	{
		synchronized ( this.greenLEDsync )
		{
			// Compares against the high nibble of the heartbeat status.
			if ( !this.isLEDstateEqual( this.greenLEDstate, ( keepAliveState & 0xF0 ) >> 4 ) )
			{
				// A heartbeat taken before the last set response may show the old state, so it
				// must not trigger a resend.
				if ( this.greenLEDSetTimestamp != null && timestamp.compareTo( this.greenLEDSetTimestamp ) < 0 )
				{
					log.trace( "syncGreenLEDState() can't sync greenLEDSetTimestamp: " + this.greenLEDSetTimestamp
							+ " timestamp: " + timestamp );
				}
				else
				{
					log.trace( "syncGreenLEDState() try to fix green led state" );
					try
					{
						// When the expectation is state 2 or 3 with a final state other than 2,
						// only the final state is resent, as a steady state; for stored 259 this
						// calls setGreenLED(1), which stores 1 + (2 << 8) = 513. Otherwise the
						// same pair is resent.
						if ( ( this.greenLEDstate & 0xFF ) >= 2 && this.greenLEDstate >> 8 != 2 )
							this.setGreenLED( this.greenLEDstate >> 8 );
						else
							this.setGreenLED( this.greenLEDstate & 0xFF, this.greenLEDstate >> 8 );

					}
					catch ( IOException ex )
					{
						log.error( "runs during fix LED state into", ex );
					}
				}
			}
			else
			{
				log.trace( "syncGreenLEDState() nothing to fix" );
			}
		}
	}

	protected void syncRedLEDState( CANTimestamp timestamp, int keepAliveState )
	{
		synchronized ( this.redLEDsync )
		{
			// Same logic as syncGreenLEDState, applied to the low nibble of the heartbeat status.
			if ( !this.isLEDstateEqual( this.redLEDstate, keepAliveState & 0x0F ) )
			{
				if ( this.redLEDSetTimestamp != null && timestamp.compareTo( this.redLEDSetTimestamp ) < 0 )
				{
					log.trace( "syncRedLEDState() can't sync redLEDSetTimestamp: " + this.redLEDSetTimestamp
							+ " timestamp: " + timestamp );
				}
				else
				{
					log.trace( "syncRedLEDState() try to fix red led state" );
					try
					{
						// Mirrors the green case, so a stored red 259 is resent as setRedLED(1).
						if ( ( this.redLEDstate & 0xFF ) >= 2 && this.redLEDstate >> 8 != 2 )
							this.setRedLED( this.redLEDstate >> 8 );
						else
							this.setRedLED( this.redLEDstate & 0xFF, this.redLEDstate >> 8 );
					}
					catch ( IOException ex )
					{
						log.error( "runs during fix LED state into", ex );
					}
				}
			}
			else
			{
				log.trace( "syncRedLEDState() nothing to fix" );
			}
		}
	}

	private void fixCardReaderBaseId()
	{
		String writeResult;
		try {
			log.trace( "fixCardReaderBaseId" );
			// Runs on every alternative-id heartbeat while the fix is enabled, so the command
			// repeats until the reader stops sending on that id.
			this.can.write( this.baseIdBackToNormalConfigCmd );
			writeResult = "OK";
		} catch (IOException ex) {
			this.canBusOnError( ex );
			writeResult = "ERROR " + ex.getMessage();
		}

		// The event is raised whether the write succeeded or not, with "OK" or "ERROR " plus the
		// exception message as its second argument.
		WwtEventBuilder.getSharedInstance().createScanmanMsgEvent( 5,
				new String[]{"alternativeBaseIdFixed", writeResult});
	}




	/**
	 * Holds an explicit reference to the adapter so it can raise listener events and set the alive
	 * flag from the timer thread.
	 */
	static class HeartbeatTimeoutTask extends TimerTask
	{
		/**
		 * Written by the bus thread in heartBeatEvent and read and cleared by the timer thread,
		 * hence volatile.
		 */
		volatile boolean heartbeatReceived;

		/**
		 * Keeps the keep-alive error to one report per outage.
		 */
		boolean missingKeepAliveReported;

		/**
		 * The counter is tested before it is incremented, so the first debug line appears on run
		 * 32 and later ones every 31 runs, about every 310 s at the 10 s period.
		 */
		int logReportCounter;

		int logReportInterval = 30;

		private final CANMifareImpl outer;

		HeartbeatTimeoutTask( CANMifareImpl impl )
		{
			this.outer = impl;
		}

		@Override
        public void run()
		{
			// An exception escaping run would cancel the whole java.util.Timer, so everything is
			// caught and logged.
			try
			{
				if ( this.logReportCounter > this.logReportInterval )
				{
					this.logReportCounter = 0;
					if ( log.isDebugEnabled() )
						log.debug( "keep alive: " + this.heartbeatReceived );
				}

				this.logReportCounter++;

				// No heartbeat since the previous run: the error is raised once and the alive flag
				// is re-armed on every silent run.
				if ( !this.heartbeatReceived )
				{
					if ( !this.missingKeepAliveReported )
					{
						this.outer.fireMifareError( new MifareException( "keep alive missing" ) );
						this.missingKeepAliveReported = true;
					}
					outer.fireNextHeartBeatEvent = true;
				}
				else
				{
					if ( this.missingKeepAliveReported )
					{
						log.info( "keep alive back after missing" );
						this.outer.fireMifareDebug( "keep alive, back online" );
					}
					// Clears the flag so the next 10 s window has to see its own heartbeat.
					this.heartbeatReceived = false;
					this.missingKeepAliveReported = false;
				}
			}
			catch ( Exception ex )
			{
				log.error( "runs into", ex );
			}
		}

	}

}
