/*
 * Drives a MIFARE card reader reached through a USB-powered serial port. init switches on the USB
 * hub through the power management service, opens and configures the port, wraps its streams in a
 * streaming Mifare adapter set up from properties, and registers itself as that adapter's
 * listener. The listener callbacks publish state to the shared blackboard: alive sets the ready
 * key true, a read tag is put with forced notification, and an error sets ready false and runs
 * reinit. reinit closes and reopens adapter and port under a 20-second timeout guard. If that
 * guard fires or two reinits in a row fail, tooManyKeepAlivesMissing queues a message event and
 * reboots through the lazily cached power management service.
 */
package de.seldelia.infoman.impl.io.mifare;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.impl.SerialPortConfig;
import de.seldelia.infoman.io.mifare.Mifare;
import de.seldelia.infoman.io.mifare.MifareAdapterListener;
import de.seldelia.infoman.io.mifare.MifareAdapterUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.TimeoutGuard;
import de.seldelia.util.lang.TimeoutHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MifareUSBAdapter implements MifareAdapterListener,
		MifareAdapter {
	/**
	 * logger instance
	 */
	private static final Log         log                  = LogFactory
	                                                              .getLog(MifareUSBAdapter.class);
	
	/**
	 * Property key that names the blackboard key for read tags; the next constant is used when the
	 * property is absent.
	 */
	private static String MIFARE_TAG_IN_FIELD_EVT_KEY      = "io.mifare.tagInFieldEvt";
	private static String MIFARE_TAG_IN_FIELD_EVT_DEFAULT  = "mifareTagInField";
	
	/**
	 * Set by init or reinitCritical and null before that, which getMifare turns into an
	 * IllegalStateException.
	 */
	private Mifare                   mifare;
	/**
	 * Filled lazily by initPowerManagement and shared by hub switching and reboot.
	 */
	private PowerManagement          powerManagement;
	/**
	 * Kept from init because reinitCritical reads the device settings from it again, so init must
	 * run before any reinit.
	 */
	private Properties               properties;
	
	/**
	 * Fired by the TimeoutGuard in reinit when a reinit runs longer than 20 seconds. It does not
	 * touch the running reinit; it starts a separate thread that goes the reboot way.
	 */
	private final TimeoutHandler     mifareReinitTimeoutHandler = new TimeoutHandler() {
                                                                  // Created once with the handler and reused for every
                                                                  // timeout.
                                                                  private final Runnable rebootRunner = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                      tooManyKeepAlivesMissing("Mifare-Reinit-Hangup-Reboot");
                                                                    }
                                                                  };
                                                                  
                                                                  public void timeout(
                                                                      TimeoutGuard guard) {
                                                                    log
                                                                        .fatal("reinit hangup!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                                                    // Runs in the shared thread group as a daemon, so
                                                                    // this thread alone does not keep the JVM alive.
                                                                    Thread thread = new Thread(
                                                                        DefaultThreadGroup
                                                                            .getSharedInstance(),
                                                                        rebootRunner,
                                                                        "MifareReinitReboot");
                                                                    thread
                                                                        .setDaemon(true);
                                                                    thread
                                                                        .start();
                                                                  }
                                                                };

	/**
	 * Closed and replaced by each reinit, and closed by stop.
	 */
	private SerialPort               serialPort;

	/**
	 * Stays null when the property is unset; then the ready flag is never written by this class.
	 */
	private String    inputAdapterReadyKey;
	private String    mifareTagInField;
	
	/**
	 * Only used for the log line in mifareTagInTheField and never reset.
	 */
	private int cardInFieldCounter = 0;

	/*
	 * @see
	 * de.seldelia.infoman.impl.io.mifare.MifareAdapter#getMifare()
	 */
	public Mifare getMifare() {
		if (mifare == null) {
			throw new IllegalStateException(
					"No mifare adapter initialized yet. Call init() first.");
		}
		return mifare;
	}

	public void init(final Properties props) throws Exception {
		log.debug("initialize mifare Adapter ...");
		
		if (props == null) {
			throw new IllegalArgumentException("parameter properties cannot be null");
		}
		
		this.properties = props; 
		
		// power on the USB hub before opening the serial port
		this.switchOnUSBHub();

		// On any failure the error is logged, a level-5 message event is queued and the exception
		// is rethrown, so init ends before mifare is created.
		try {
			// Open serial port
			//
			CommPortIdentifier portId = CommPortIdentifier
					.getPortIdentifier(props
							.getProperty("mifare.device",
									"sio4"));
			// The owner name and 5000 ms wait are passed to the comm API; the device name defaults
			// to sio4 when unset.
			this.serialPort = (SerialPort) portId.open(
					"infomanMifare", 5000); // timeout is 5 sec.

			// Set serial parameters like rate, data bits, stop bit
			// and parity.
			new SerialPortConfig(props).configure(serialPort,
					"mifare.device");

			// set receive timeout (1/10 sec.)
			// This sets the read() timeout to 100 ms
			this.serialPort.enableReceiveTimeout(100);
			
			log.debug("Mifare Adapter: isReceiveTimeoutEnabled? " + this.serialPort.isReceiveTimeoutEnabled());
			
		} catch (final Exception e1) {
			log
			        .error(
			                "runs during open serial connection into",
			                e1);
			Properties event = WwtEventBuilder
					.getSharedInstance()
					.createScanmanMsgEvent(5,
							new String[]{"Mifare: Could not open device"});
			Main.eventQueue.add(event);
			// Rethrows the original exception so the caller sees the real cause.
			throw(e1);
		}

		this.mifareTagInField = props.getProperty(
			MIFARE_TAG_IN_FIELD_EVT_KEY, MIFARE_TAG_IN_FIELD_EVT_DEFAULT);

		// May be null, which switches off all ready-flag updates.
		this.inputAdapterReadyKey = props
				.getProperty("io.mifare.inputAdapterReady");
				
		// The adapter reads from and writes to the open port's streams directly.
		mifare = MifareAdapterUtil.getStreamingAdapter(serialPort.getInputStream(), serialPort.getOutputStream());

		// initialize mifare class
		//
		try {
			// An IllegalArgumentException for an unsupported conversion value falls back to "none"
			// instead of failing init.
			mifare.setCredentialConversion(props.getProperty("mifare.convert.case"));
		} catch (IllegalArgumentException e) {
			mifare.setCredentialConversion("none");
		}
		// Reads the field, which at this point holds the same object as props.
		mifare.setEnabledASCIIformatedHEXconversion(
				ConfigParserUtil.parseBoolean(properties.getProperty("mifare.convert.asciiFormatedHex")));
		
		// These three properties are required: a missing one gives a NullPointerException on trim
		// and a non-number a NumberFormatException, and either aborts init after the port has been
		// opened.
		mifare.setConvertOffset(Integer.parseInt(props.getProperty("mifare.convert.offset").trim()));
		mifare.setConvertEndIndex(Integer.parseInt(props.getProperty("mifare.convert.endIndex").trim()));
		mifare.setExpectedMessageLength(Integer.parseInt(props
				.getProperty("mifare.expectedLength").trim()));
		mifare.setLongRinitSleeptTime(ConfigParserUtil.getLong(props,
		        "mifare.longReinitSleepTime"));
		mifare.setReinitAmountForLongSleep(ConfigParserUtil.getInteger(props,
		        "mifare.reinitAmountForLongSleep"));
		mifare.setShortRinitSleeptTime(ConfigParserUtil.getLong(props,
		        "mifare.shortReinitSleepTime"));
		// The adapter posts its events to the same shared queue used here.
		mifare.setEventQueue(Main.eventQueue);

		// initialize mifare
		mifare.start();
		mifare.init(props);

		// Check whether mifare reader information have changed. If yes, 
		// replace values in blackboard
		if (this.isReaderInfoChanged()) {
			// Copies every reader info entry into the blackboard once any single one differs.
			Main.blackboard.putAll(mifare.getReaderInfo());
		}
		
		// Register as listener for mifare events, e.g. isAlive 
		//
		mifare.addListener(this);
		
		log.debug("mifare Adapter initialized");
	}

	/*
	 * @see
	 * de.seldelia.infoman.impl.io.mifare.MifareAdapter#
	 * isEnabled(java.util.Properties)
	 */
	public static boolean isEnabled(final Properties properties) {
		// A null properties object means disabled.
		if (properties == null)
			return false;
		// Enabled only when "mifare" parses true and "mifare.type" is "usb" or absent; for example
		// mifare=true with mifare.type=serial gives false.
		return ConfigParserUtil.parseBoolean(properties.getProperty(
				"mifare", Boolean.FALSE.toString()))
				&& properties.getProperty("mifare.type", "usb")
						.equals("usb");
	}

	/*
	 * @see de.seldelia.infoman.impl.io.mifare.MifareAdapter#
	 * isStandbySupported()
	 */
	public boolean isStandbySupported() {
		return false;
	}

	/**
	 * @see de.seldelia.infoman.io.mifare.MifareAdapterListener#mifareAlive()
	 */
	public void mifareAlive() {
		// Writes only on the change from not ready to ready, so repeated alive callbacks leave the
		// key alone.
		if (this.inputAdapterReadyKey != null && !this.isInputAdapterReady()) {
			Main.blackboard.put(this.inputAdapterReadyKey, Boolean.TRUE);
		}
	}
	
	public void mifareConnectionProblem(Throwable t) {
		// TODO implement me ...
	}
	
	public void mifareDebug(String msg) {
		if (log.isDebugEnabled()) {
			log.debug("mifareDebug:" + msg);
		}
	}

	public void mifareError(Throwable t) {
		// Sets the ready flag false only if it is currently true, then tries reinit twice.
		log.trace("mifareConnectionProblem()");
		
		// Report not ready to the blackboard
		if (this.inputAdapterReadyKey != null && this.isInputAdapterReady()) {
			Main.blackboard.put(this.inputAdapterReadyKey, Boolean.FALSE);
		}

		// Each reinit runs under its own 20-second guard; only a second failure leads to the
		// reboot path.
		try {
			this.reinit();
		} catch (final Throwable nexc) {
			log.error(
			        "Error during reinit! Trying again...",
			        nexc);
			try {
				this.reinit();
			} catch (final Throwable nexc2) {
				log.error(
				        "Error during reinit, too! Restart infoman...",
				        nexc2);
				this
				        .tooManyKeepAlivesMissing("Mifare-Reinit-Problem-Reboot");
			}
		}
	}

	public void mifareTagInTheField(String tag) {
		// Pre-increment makes the first read log as "1. Card in field".
		log.debug(++this.cardInFieldCounter
		        + ". Card in field (sn: '" + tag + "') *************");
		// force notification even if the same tag is reported again
		Main.blackboard.putForceNotify(this.mifareTagInField, tag);
	}

	/*
	 * @see de.seldelia.infoman.impl.io.mifare.MifareAdapter#
	 * reinit()
	 */
	public void reinit() throws Exception {
		// Reinit triggered this way also queues the "Mifare-NotAlive-Reinit" message.
		this.reinit(true);
	}
	
	
	/*
	 * @see de.seldelia.infoman.impl.io.mifare.MifareAdapter#
	 * reinit(boolean)
	 */
	public void reinit(boolean scanmanMessage) throws Exception {
		// The guard starts before the critical section and is cancelled in finally, so it fires
		// only when reinitCritical neither returns nor throws within 20 seconds.
		final TimeoutGuard reinitTimeoutGuard = TimeoutGuard.start(
				20 * 1000L, "MifareReinitTimeoutGuard",
				this.mifareReinitTimeoutHandler);

		try {
			this.reinitCritical(scanmanMessage);
		} finally {
			reinitTimeoutGuard.cancel();
		}
	}

	/*
	 * @see de.seldelia.infoman.impl.io.mifare.MifareAdapter#
	 * start()
	 */
	public void start() {
		
	}

	/*
	 * @see de.seldelia.infoman.impl.io.mifare.MifareAdapter#
	 * stop()
	 */
	public void stop() {
		log.trace("stop() begin");

		// Report not ready to the blackboard
		if (mifare != null) {
			// Unlike mifareError, this writes false without checking the current value.
			if (this.inputAdapterReadyKey != null) {
				Main.blackboard.put(this.inputAdapterReadyKey, Boolean.FALSE);
			}

			log
			        .trace("Stop current mifare Adapter...");
			
			mifare.removeListener(this);
			// An IOException from stopping the adapter is logged, not thrown, so the port below is
			// still closed.
			try {
				mifare.stop();
			} catch (IOException e) {
				log.error("runs during stop() into",e);
			}
			
			log
			        .debug("Mifare stopped");
		}

		if (serialPort != null) {
			log
			        .trace("Close serial port of mifare Adapter...");
			// Each stream is closed in its own try so a failure on one still lets the other stream
			// and the port close.
			try {
				serialPort.getInputStream().close();
			} catch (IOException e) {
				log.error("Couldn't close InputStream of serialPort",e);
			}
			try {
				serialPort.getOutputStream().close();
			} catch (IOException e) {
				log.error("Couldn't close OutputStream of serialPort",e);
			}
			serialPort.close();
			
			log
			        .debug("Serial port closed");
		}

		log.trace("stop() end");
	}

	/**
	 * If mifare Adapter is not alive for example global alive message is not
	 * sent anymore. sends scanmanMessage and reboots via the power
	 * management, trying a second time if the first reboot fails
	 */
	public void tooManyKeepAlivesMissing(String scanmanMessage) {
		// Queues the message, cancels the watchdog timer and switches the queue to persistence
		// mode before rebooting. A failed reboot repeats these steps with " (2nd try)", and a
		// second failure only queues a " FAILED!!!" message.
		Properties event = WwtEventBuilder.getSharedInstance()
				.createScanmanMsgEvent(5, new String[]{scanmanMessage});
		Main.eventQueue.add(event);

		// Disable TimeoutTimer
		InfomanMain.watchdogTimer.cancel();

		// switch persist mode on to buffer all following events
		Main.eventQueue.setPersistenceMode();

		// Going the reboot way
		log
		        .trace("tooManyKeepAlivesMissing() going down for reboot");
		try {
			// May throw if the service cannot be obtained, which counts as a failed reboot
			// attempt.
			this.initPowerManagement();
			log
			        .trace("tooManyKeepAlivesMissing() reboot");
			this.powerManagement.reboot(); // DO REBOOT
		} catch (Throwable ex2) {
			log.error("runs during reboot into, try again...", ex2);
			event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(5,
							new String[]{scanmanMessage + " (2nd try)"});
			Main.eventQueue.add(event);

			// Disable TimeoutTimer
			InfomanMain.watchdogTimer.cancel();

			// switch persist mode on to buffer all following events
			Main.eventQueue.setPersistenceMode();

			// Same sequence as the first try; initPowerManagement retries the lookup because a
			// failed lookup leaves the field null.
			try {
				this.initPowerManagement();
				this.powerManagement.reboot(); // DO REBOOT
			} catch (Throwable ex3) {
				log.error("runs during reboot into",ex3);
				event = WwtEventBuilder.getSharedInstance()
						.createScanmanMsgEvent(5,
								new String[]{scanmanMessage + " FAILED!!!"});
				Main.eventQueue.add(event);
			}
		}
	}

	/**
	 * Obtains the power management service if not yet done.
	 */
	protected synchronized void initPowerManagement() throws IOException {
		// The service is cached after the first success. Any failure leaves the field null so the
		// next call looks it up again; non-IO exceptions are logged and rethrown as IOException
		// carrying only the message.
		if (this.powerManagement == null) {
			try {
				this.powerManagement = (PowerManagement) InfomanIOUtil
						.getSharedInstance().getServiceImpl(
								"infoman.service.power");
			} catch (IOException e) {
				this.powerManagement = null;
				throw e;
			} catch (Exception e) {
				this.powerManagement = null;
				log
				        .error(
				                "initPowerManagement() runs during create service into",
				                e);
				throw new IOException("runs during create service into "
				        + e.getMessage());
			}
		}
	}

	/**
	 * Is adapter ready to work.
	 */
	protected boolean isInputAdapterReady() {
		// A missing value counts as not ready, the same as false.
		final Boolean value = (Boolean) Main.blackboard
		        .get(this.inputAdapterReadyKey);
		return value != null && value.booleanValue();
	}

	/**
	 * FIRST power on the USB Hub
	 * 
	 * @throws IOException
	 */
	protected void switchOnUSBHub() throws Exception {
		this.initPowerManagement();
		// Switches the named module on through the power management service.
		this.powerManagement.setModuleState("PWR_5V_ON_nOFF", true); // switch on
	}

	/**
	 * Synchronized on this adapter, so overlapping reinits run one after another;
	 * initPowerManagement locks the same monitor.
	 */
	private synchronized void reinitCritical(boolean scanmanMessage) throws Exception {
		log.trace("reinit() begin");

		// Close mifare adapter
		if (mifare != null) {
			log
			        .debug("Stop current mifare Adapter for reinitialize ...");
			
			// Unlike stop, an IOException from stopping the adapter propagates here, ending the
			// reinit before the port is closed and making it count as a failed attempt in
			// mifareError.
			mifare.removeListener(this);
			mifare.stop();
			
			log
			        .debug("Mifare stopped for reinitialize");
		}

		// Close serial port
		if (serialPort != null) {
			log
			        .debug("Close serial port of mifare Adapter for reinitialize ...");
			// Streams are closed one at a time so one failure does not keep the port open.
			try {
				serialPort.getInputStream().close();
			} catch (IOException e) {
				log.error("Couldn't close InputStream of serialPort",e);
			}
			try {
				serialPort.getOutputStream().close();
			} catch (IOException e) {
				log.error("Couldn't close OutputStream of serialPort",e);
			}
			serialPort.close();
			
			log
			        .debug("Serial port closed for reinitialize");
		}

		// FIRST power on the USB Hub
		this.switchOnUSBHub();

		// Open serial port
		//
		log
		        .debug("Try to open serial port for mifare Adapter ...");
		// Reopens with the properties stored by init; on failure a "re-open" message event is
		// queued and the exception rethrown.
		try {
			CommPortIdentifier portId = CommPortIdentifier
					.getPortIdentifier(this.properties
							.getProperty("mifare.device",
									"sio4"));
			this.serialPort = (SerialPort) portId.open(
					"infomanMifare", 5000); // timeout is 5 sec.

			// Set serial parameters like rate, data bits, stop bit
			// and parity.
			new SerialPortConfig(this.properties).configure(serialPort,
					"mifare.device");
			// set receive timeout (1/10 sec.)
			// This sets the read() timeout to 100 ms
			this.serialPort.enableReceiveTimeout(100);
			
			log.debug("Mifare Adapter: isReceiveTimeoutEnabled? " + this.serialPort.isReceiveTimeoutEnabled());
			
		} catch (final Exception e1) {
			log
			        .error(
			                "runs during open serial connection into",
			                e1);
			Properties event = WwtEventBuilder
					.getSharedInstance()
					.createScanmanMsgEvent(5,
							new String[]{"Mifare: Could not re-open device"});
			Main.eventQueue.add(event);
			throw(e1);
		}
		log
		        .debug("Serial port for mifare Adapter opened");

		// Initialize and start mifare adapter
		//
		log
		        .debug("reinitialize mifare Adapter ...");

		// An existing adapter object is kept and attached to the new streams, so the setter calls
		// from init are not repeated here; a new adapter is created only when none exists.
		if (mifare == null) {
			mifare = MifareAdapterUtil.getStreamingAdapter(serialPort.getInputStream(), serialPort.getOutputStream());
		} else {
			MifareAdapterUtil.initStreamingAdapter(mifare, serialPort.getInputStream(), serialPort.getOutputStream());
		}
		
		// Re-adds the listener removed above, so callbacks resume only after the new port is
		// attached.
		mifare.addListener(this);
	
		mifare.start();
		// Publishes this adapter on the blackboard under the fixed key "mifareAdapter".
		Main.blackboard.put("mifareAdapter", this);

		// False suppresses the reinit message event, for callers that report on their own.
		if (scanmanMessage) {
			Properties event = WwtEventBuilder.getSharedInstance()
					.createScanmanMsgEvent(5, new String[]{"Mifare-NotAlive-Reinit"});
			Main.eventQueue.add(event);
		}
		
		log
		        .debug("Mifare Adapter: reinitialized");
		
		log.trace("reinit() end");
	}

	
	/**
	 * Checks whether mifare reader information have changed. 
	 * tHIS INFORMATION HAS BEEN RETRIEVED FROM THE CARD READER 
	 *  
	 * @return TRUE information have changed
	 */
	protected boolean isReaderInfoChanged() {
		// Stops at the first differing entry. A key missing from the blackboard gives a null old
		// value and counts as changed, and empty reader info returns false. Example: reader info
		// {a=1, b=2} against blackboard a=1, b=3 returns true at b.
		boolean retValue = false;
		
		final Properties newReaderInfo = this.mifare.getReaderInfo();
		final Iterator it = newReaderInfo.entrySet().iterator();
		for (; it.hasNext() && !retValue;) {
			final Map.Entry entry = (Map.Entry) it.next();
			final Object oldValue = Main.blackboard.get((String)entry.getKey());
			retValue = !entry.getValue().equals(oldValue);
		}

		return retValue;
	}
}
