/*
 * Periodic timer task that checks the health of several subsystems and escalates to a device
 * reboot through power management when some checks fail. Each run stamps lastRun, tests blackboard
 * notification delivery, starts background threads that probe power management and, if enabled,
 * GPS, then checks the event send state and the iButton on the calling thread, joins the probes
 * for up to 90 s each, and finally checks the communication manager test loop and the CAN bus.
 * Counters and flags kept across runs (blackboardNotifyErrorCounter, couldBeProblematic,
 * commManagerRestartExecuted, lastPowerManagementTestSuccessful, reportCounter) make most failures
 * escalate only on a second consecutive run. init must run before the first run, because the
 * thresholds and switches it reads otherwise stay at their zero or false defaults.
 */
package de.seldelia.infoman.impl;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.ibutton.IButtonHandler;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

	public class SWWatchdogTask extends TimerTask {
		
		/**
		 * The class object is looked up by name through classForName and cached in
		 * swWatchdogTaskClass, which is still null when this initializer runs, so the lookup
		 * happens exactly once here.
		 */
		private static final Log log = LogFactory.getLog(
			SWWatchdogTask.swWatchdogTaskClass == null
				? (SWWatchdogTask.swWatchdogTaskClass = classForName(
					"de.seldelia.infoman.impl.SWWatchdogTask"))
				: SWWatchdogTask.swWatchdogTaskClass);
		
		
		/**
		 * Maximum wait in milliseconds for each probe thread join, so one run can block for up to
		 * 180 s with GPS enabled, plus up to 10 s in the blackboard notify test; the power
		 * management warning text hardcodes the same 90 seconds.
		 */
		private static final long TIMEOUT = 90000;
		
		private static final long MAX_TIME_DIFF = 30000;
		
		/**
		 * Blackboard key that blackboardNotifyTest both observes and writes to provoke a
		 * notification.
		 */
		private static final String TEST_BLACKBOARD_ITEM = "SWWatchdogBlackboardTestItem";
		
		/**
		 * 3 * 60 s = 180000 ms; it is only held in checkInterval and exposed through its getter,
		 * since this class does not schedule itself.
		 */
		private static final long SW_WATCHDOG_DEFAULT_INTERVAL = 1000 * 60 * 3;
		
		private AsyncRunner eventQueueCheck = new AsyncRunner() {
			
			private static final long TIMEOUT = 60000;

			protected Object callAsync() throws Exception {
				
				// check event queue
				Properties testEvent = new Properties();
				Main.eventQueue.add(testEvent, TIMEOUT);
				
				return Boolean.TRUE;
			}
		};
		
		/**
		 * Runs on its own thread; a non-null RMC record from the GPS receiver counts as success in
		 * run.
		 */
		private AsyncRunner gpsCheck = new AsyncRunner() {
			
			protected Object callAsync() throws Exception {
				// initialize service
				initGpsService();
				
				// send command to gps driver
				Object result = gpsService.getGPSReceiver().getRecord("RMC");
				return result;
			}
		};
		
		private GPSService gpsService;
		
		/**
		 * Lock shared by blackboardNotifyTest and its observer so that the notification handshake
		 * cannot be missed.
		 */
		private final Object notifyObj = new Object();
		
		private PowerManagement powerManagement;
		
		/**
		 * A null status counts as failure in run, just like an exception or an unfinished thread.
		 */
		private final AsyncRunner pmCheck = new AsyncRunner() {
			
			protected Object callAsync() throws Exception {
				initPowerManagement();
				return powerManagement.getStatus();
			}
		};
		
		private boolean blackboardTestNotified;
		
		/**
		 * Set by the first overdue send retry in blackboardCheck; only a second consecutive
		 * overdue run acts on it, and a healthy queue or a skip request clears it.
		 */
		private boolean couldBeProblematic;
		
		private boolean gpsCheckEnabled;
		
		/**
		 * Starts true so that the first power management failure is reported; later consecutive
		 * failures stay unreported until a success sets it back to true.
		 */
		private volatile boolean lastPowerManagementTestSuccessful = true;
		
		private boolean rebootAfterBlackboardNotifyNotWorking;
		
		private boolean reportPowermanagementProblems;
		
		private boolean shutdownAfterNotSuccessfulSendTimeout;
		
		private boolean shutdownAfterRetryTimeout;
		
		private boolean skipLastSendTryTest;
		
		
		/**
		 * Becomes 1 on the first failed notify test; any further failure while it is 1 takes the
		 * fatal path, and a successful test resets it to 0.
		 */
		private int blackboardNotifyErrorCounter = 0;
		/**
		 * Number of consecutive CAN checks that found the bus thread not running.
		 */
		private int reportCounter = 0;
		
		/** values read from configuration only at init **/
		private int sendRetryInterval;
		
		
		/** configurable values - default is initialized statically **/
		private long checkInterval = SW_WATCHDOG_DEFAULT_INTERVAL;
		/**
		 * Volatile so that another thread reading getLastRun sees the newest stamp.
		 */
		private volatile long lastRun = System.currentTimeMillis();
		/**
		 * Milliseconds after the last successful send (or boot) beyond which a failed send
		 * triggers the reboot workaround; the default 10800000 is 3 hours.
		 */
		private long retryTimeoutAfterNotSuccessfulSending;
		/**
		 * Grace period added to sendRetryInterval before a send retry counts as overdue.
		 */
		private long retryTimeoutOffset;
		
		/** member to keep track that the CommunicationManager was restarted **/
		boolean commManagerRestartExecuted = false;

		/**
		 * @return the checkInterval
		 */
		public long getCheckInterval() {
		
			return checkInterval;
		}
		
		/**
		 * @return the lastRun
		 */
		public long getLastRun() {
		
			return lastRun;
		}
		
		public void init(Properties config) {
			
			//read variables for configuration from properties
			shutdownAfterRetryTimeout = ConfigParserUtil.parseBoolean(
				config.getProperty("swwd.shutdownAfterRetryTimeout", "true"));
			
			shutdownAfterNotSuccessfulSendTimeout = ConfigParserUtil.parseBoolean(
				config.getProperty("swwd.shutdownAfterNotSuccessfulSendTimeout", "true"));
			
			// A value of 0 or less disables the retry overdue test in blackboardCheck.
			sendRetryInterval = ConfigParserUtil.getInteger(
				config, "network.comm.waitForCommunication");
			
			try {
				// The default offset is the retry interval but at least 60 s: an interval of
				// 120000 gives 120000, an interval of 30000 gives 60000, so the overdue threshold
				// becomes 30000 + 60000 = 90000 ms.
				String defaultTimeout = sendRetryInterval > 60000
					? Integer.toString(sendRetryInterval)
					: "60000";
				retryTimeoutOffset = Long.parseLong(
					config.getProperty("swwd.shutdownAfterRetryTimeout.offset", defaultTimeout));
			}
			catch (NumberFormatException ex) {
				retryTimeoutOffset = 60000;
				log.error("init() swwd.shutdownAfterRetryTimeout.offset is not "
					+ "a number, use default", ex);
			}
			
			// The GPS probe follows the general geo switch, which defaults to true.
			gpsCheckEnabled = ConfigParserUtil.parseBoolean(
				config.getProperty("infoman.geo", Boolean.TRUE.toString()));
			
			rebootAfterBlackboardNotifyNotWorking = ConfigParserUtil.parseBoolean(
				config.getProperty("swwd.shutdownAfterBlackboardNotifyProblem",
						Boolean.TRUE.toString()));
			
			try {
				checkInterval = Long.parseLong(
					config.getProperty("swwd.checkInterval",
						Long.toString(SW_WATCHDOG_DEFAULT_INTERVAL)));
			}
			catch (NumberFormatException ex) {
				checkInterval = SW_WATCHDOG_DEFAULT_INTERVAL;
				log.error("init() swwd.checkInterval is not a number, use default",
					ex);
			}
			
			try {
				retryTimeoutAfterNotSuccessfulSending = Long.parseLong(
					config.getProperty("swwd.shutdownAfterNotSuccessfulSendTimeout.offset",
						"10800000"));
			}
			catch (NumberFormatException ex) {
				retryTimeoutAfterNotSuccessfulSending = 3 * 60 * 60 * 1000;
				log.error("init() swwd.shutdownAfterNotSuccessfulSendTimeout.offset is not "
					+ "a number, use default", ex);
			}
			
			reportPowermanagementProblems = ConfigParserUtil.parseBoolean(
						config.getProperty("swwd.reportPowermanagementProblems"));
		}		
		
		public void run() {
		
			// Everything is caught as Throwable because java.util.Timer cancels itself when a task
			// throws, which would silently end all later checks.
			try {

				// Stamped first, so a run that later blocks in joins or waits still shows when it
				// started.
				setLastRun(System.currentTimeMillis());
				
				log.trace("begin test");
				if (log.isTraceEnabled()) {
					log.trace("totalMem: "
						+ Runtime.getRuntime().totalMemory()
						+ " freeMem: "
						+ Runtime.getRuntime().freeMemory());
				}
				
				if (!blackboardNotifyTest()) {
					
					// The first failure only warns; the event and an optional reboot follow only
					// if the next run fails too.
					if (blackboardNotifyErrorCounter == 0) {
						if (log.isWarnEnabled()) {
							log.warn("blackboard notification still working? "
								+ "blackboardNotifyErrorCounter: "
								+ blackboardNotifyErrorCounter);
						}
						blackboardNotifyErrorCounter++;
					} else {
						if (log.isFatalEnabled()) {
							log.fatal("blackboard notification not working. "
								+ "blackboardNotifyErrorCounter: "
								+ blackboardNotifyErrorCounter);
						}
						
						//event Blackboard Dispatcher stopped
						Properties event = 
							WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
								5,
								new String[] {"BlckbStopped"});
						Main.eventQueue.add(event);
						
						// The timer is cancelled before the reboot so that no further run can
						// start a second escalation.
						if (rebootAfterBlackboardNotifyNotWorking) {
							//stop the watchdog timer
							InfomanMain.watchdogTimer.cancel();
							
							//switch the event queue to persistence mode
							Main.eventQueue.setPersistenceMode();
							
							initPowerManagement();
							powerManagement.reboot();
						}
					}
				} else {
					//reset counter
					blackboardNotifyErrorCounter = 0;
					log.trace("blackboard notify ok");
				}
				
				log.trace("try to create check threads");
				// The probes run concurrently with blackboardCheck and ibuttonAliveCheck, which
				// use this thread; the GPS thread starts before the power management thread.
				Thread powermanagementThread = new Thread(
						DefaultThreadGroup.getSharedInstance(), pmCheck);
				Thread gpsThread = null;
				if (gpsCheckEnabled) {
					gpsThread = new Thread(
							DefaultThreadGroup.getSharedInstance(), gpsCheck);
					gpsThread.start();
				}
				
				log.trace("check threads created");
				
				powermanagementThread.start();
				
				log.trace("check threads started");
				
				blackboardCheck();
				
				ibuttonAliveCheck();
				
				log.trace("wait for");
				
				try {
					// If the probe has not finished after TIMEOUT, the result checks below see it
					// as unsuccessful while its thread keeps running in the background.
					powermanagementThread.join(TIMEOUT);
				} catch (InterruptedException ex) {
					// ignore
				}
				if (gpsCheckEnabled) {
					try {
						// gpsThread is non-null here because it was created under the same flag.
						gpsThread.join(TIMEOUT);
					} catch (Exception e) {
						//ignore to allow statuschecks below
					}
				}
				
				log.trace("test results");
				
				if ((pmCheck.isSucessful() && pmCheck.getResult() != null)) {
					log.debug("Response from powermanagement received");
					lastPowerManagementTestSuccessful = true;
				}
				else {
					String msg;
					if (pmCheck.getThrowable() != null) {
						log.error("powermanagement check runs into", pmCheck.getThrowable());
						msg = "ex:" + pmCheck.getThrowable().getMessage();
					}
					else {
						msg = "timeout";
					}
					log.warn("No response from powermanagement within "
					+ 90 +" seconds.");
					// An event is sent only on the transition from success to failure, and only if
					// reporting is configured.
					if (reportPowermanagementProblems && lastPowerManagementTestSuccessful) {
						Properties event = 
							WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
								5,
								new String[] {"SWWD-PM-Err", msg});
						Main.eventQueue.add(event);
					}
					lastPowerManagementTestSuccessful = false;
				}
				
				if (gpsCheckEnabled) {
					if (gpsCheck.isSucessful() && gpsCheck.getResult() != null) {
						log.trace("gps ok");
					}
					else {
						log.warn("gps not ok");
					}
				}					
				
				// less than 10 min since last comm test loop: do nothing
				// more than 10 min: first restart the CommunicationManager,
				// if still overdue on a later run, reboot the device
				try {
					long lastTestLoopTime = InfomanMain.getCommunicationManager().getLastTestLoopTime();
					long duration = System.currentTimeMillis() - lastTestLoopTime;
					// Over 10 minutes (600000 ms): the first overdue run restarts the
					// communication manager, a second consecutive one reboots through the
					// workaround, and a run within the limit clears the restart flag.
					if (duration > 600000) {
						log.fatal("last comm test loop overdue: " + duration);
						if (! commManagerRestartExecuted) {
							commManagerRestartExecuted = true;
							InfomanMain.getCommunicationManager().stop();
							InfomanMain.getCommunicationManager().start();
						} else {
							executeNotSuccessfulSendWorkaround(
								"EQstopAfterCommMgrBlock", duration);
						}
					} else {
						commManagerRestartExecuted = false;
					}
				} catch (IllegalStateException ex) {
					// Thrown by the communication manager when its test loop thread is gone; it is
					// only logged and no restart or reboot follows.
					log.fatal("comm test loop thread no longer active");
				}
				
				canBusCheck();
				
				log.trace("end test");
				log.trace("sleep");
					
			} catch (Throwable ex) {
				log.error("runs into", ex);
			}
		}

		/**
		 * @param checkInterval
		 * the checkInterval to set
		 */
		public void setCheckInterval(long checkInterval) {
		
			this.checkInterval = checkInterval;
		}
		
		/**
		 * @param lastRun
		 * the lastRun to set
		 */
		public void setLastRun(long lastRun) {
		
			this.lastRun = lastRun;
		}
		
		/**
		 * One-shot request consumed by the next blackboardCheck, which also stamps the last
		 * successful send time with now and so restarts the 3 hour window.
		 */
		public void skipEventLastSendTryTest() {
			skipLastSendTryTest = true;
		}

		/**
		 * Two tests run in order: a failed last send older than
		 * retryTimeoutAfterNotSuccessfulSending (checked first, and it returns after the
		 * workaround), then a send retry older than sendRetryInterval plus retryTimeoutOffset. A
		 * stopped queue or missing communication skips both tests and leaves couldBeProblematic
		 * unchanged.
		 */
		protected void blackboardCheck() throws Exception {
			
			Date eventLastSendTry = (Date) Main.blackboard.get("EventLastSendTry");
			Date eventLastSendSuccessfulTime = (Date) Main.blackboard
					.get("EventLastSendSuccessfulTime");
			Boolean eventLastSendSuccessful = (Boolean) Main.blackboard
					.get("EventLastSendSuccessful");
			Date infomanBootTime = (Date) Main.blackboard.get("InfomanBootTime");
			
			if (log.isTraceEnabled()) {
				log.trace("EventLastSendTry: " + eventLastSendTry);
				log.trace("sendRetryInterval: " + sendRetryInterval);
				log.trace("EventLastSendSuccessfulTime: " + eventLastSendSuccessfulTime);
				log.trace("EventLastSendSuccessful: " + eventLastSendSuccessful);
			}
			
			if (skipLastSendTryTest) {
				log.trace("don't evaluate last send try (it's cleared)");
				couldBeProblematic = false;
				skipLastSendTryTest = false;
				Main.blackboard.put("EventLastSendSuccessfulTime", new Date());
				return;
			}
			
			if (Main.eventQueue.isStoped()) {
				log.trace("EventQueue is stoped");
				return;
			}
			
			if (!Main.eventQueue.isCommunicationAvailable()) {
				log.trace("Communication is not available: EQ test will be skipped");
				return;
			}
			
			Date lastSendSuccessfulTime;
			
			// Before any successful send is recorded, the boot time serves as the start of the
			// window.
			if (eventLastSendSuccessfulTime == null) {
				lastSendSuccessfulTime = infomanBootTime;
			} else {
				lastSendSuccessfulTime = eventLastSendSuccessfulTime;
			}
			
			// Example: last success 4 hours ago, last send failed, default 3 hour limit: the
			// workaround reboots if enabled; if disabled, control falls through to the retry test.
			if (lastSendSuccessfulTime != null && eventLastSendSuccessful != null
				&& !eventLastSendSuccessful) {
				
				long diffToLastSendTry = System.currentTimeMillis()
					- lastSendSuccessfulTime.getTime();
				
				if (diffToLastSendTry > retryTimeoutAfterNotSuccessfulSending) {
				
					log.fatal("EventSendRetry after notSuccessfulSend overdue "
							+ "since: " + diffToLastSendTry
							+ " ms");
					
					if (shutdownAfterNotSuccessfulSendTimeout) {
						
						executeNotSuccessfulSendWorkaround(
							"EQstopAfterNotSuccessfulSend", diffToLastSendTry);
						
						return;
					}
				}
			}
			
			// Needs a recorded send try, more than one queued event and a positive retry interval;
			// otherwise the queue is assumed to be fine.
			if (	eventLastSendTry != null
					&& Main.eventQueue.size() > 1
					&&
					sendRetryInterval > 0) {
				
				long diffToLastSendTry = System.currentTimeMillis()
					- eventLastSendTry.getTime();
				
				if (diffToLastSendTry > (sendRetryInterval + retryTimeoutOffset)
					) {
				
					// The logged delay excludes the retry interval: with an interval of 60000 and
					// an offset of 60000, a last try 150000 ms ago is overdue (above 120000) and
					// is logged as 90000.
					long diff = diffToLastSendTry - sendRetryInterval;
					log.fatal("EventSendRetry overdue since: " + diff
							+ " ms");
					
					if (!couldBeProblematic) {
						
						log.warn("bad timing, sendQueue could be "
							+ "in a problematic state");
						couldBeProblematic = true;
					}
					else {
						if (shutdownAfterRetryTimeout) {
							
							//event message before suicide
							Properties event = 
								WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
										5,
										new String[] { "EQstop", Long.toString(diff) });
							Main.eventQueue.add(event);
							
							//stop the watchdog timer
							InfomanMain.watchdogTimer.cancel();
							
							initPowerManagement();
							
							//switch the event queue to persistence mode
							Main.eventQueue.setPersistenceMode();
							
							powerManagement.reboot();
						}
						else {
							log.fatal("Shutdown after retry is disabled");
							//event message before suicide
							Properties event = 
								WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
										5,
										new String[] {
												"EQstopFix:disabled:",
												Long.toString(diff) });
							Main.eventQueue.add(event);
						}
					}
				}
				else {
					log.debug("send Queue seems to be ok");
					couldBeProblematic = false;
				}
			}
			else {
				log.debug("nothing to send. send Queue seems to be ok");
			}
		}
		
		/**
		 * Shared reboot path: it queues an event carrying msg and the duration, cancels the
		 * watchdog timer, then reboots. If initPowerManagement throws, the timer is already
		 * cancelled, no reboot happens and the IOException reaches the caller.
		 */
		protected void executeNotSuccessfulSendWorkaround(String msg,
			long diffToLastSendTry) throws IOException {
					
			//event message before suicide
			Properties event = 
				WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(
						5,
						new String[] {
								msg,
								Long.toString(diffToLastSendTry)});
			Main.eventQueue.add(event);
			
			//stop the watchdog timer
			InfomanMain.watchdogTimer.cancel();
			
			initPowerManagement();
			
			//switch the event queue to persistence mode
			Main.eventQueue.setPersistenceMode();
			
			powerManagement.reboot();
		}
		
		protected boolean blackboardNotifyTest() {
			
			// The observer runs in the blackboard's notification path; it sets the flag and wakes
			// the waiting thread under notifyObj.
			BlackboardItemObserver itemObserver =
				new BlackboardItemObserver()
				{
					public void blackboardItemChanged(String key, Object item)
					{
						synchronized (notifyObj) {
							blackboardTestNotified = true;
							notifyObj.notifyAll();
						}
					}
				};
			
			try {
				// Registration, flag reset and put all happen while holding notifyObj: a
				// synchronous callback re-enters the lock and sets the flag before the wait, and a
				// callback on another thread blocks until wait releases the lock, so the
				// notification cannot be lost.
				synchronized(notifyObj) {
					Main.blackboard.addObserver(
						itemObserver, TEST_BLACKBOARD_ITEM);
						
					blackboardTestNotified = false;
					// A new Object on each run ensures the stored value differs from the previous
					// one.
					Main.blackboard.put(TEST_BLACKBOARD_ITEM, new Object());
					notifyObj.wait(10000);
				}
			}
			catch (InterruptedException ex) {
				log.error("runs into", ex);
			}
			
			// Removed even after a timeout or an interrupt so that observers do not pile up across
			// runs.
			Main.blackboard.removeObserver(
					itemObserver, TEST_BLACKBOARD_ITEM);
			
			// Result is the flag, not how wait returned, so a spurious wakeup without a
			// notification still counts as failure.
			return blackboardTestNotified;
		}
		
		protected void canBusCheck() {
			try {
				// Boolean.valueOf yields false for a missing "can" property, so the check only
				// runs when CAN is configured; a missing or different plugin ends in the catch
				// below.
				if (Boolean
						.valueOf(InfomanMain
								.getConfiguration()
								.getProperty("can"))
								.booleanValue()) {
					// connect to CAN Bus API
					CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin) InfomanMain
							.getPluginManager().getPlugin("can");
					CANBus bus = canPlugin.getCanBus();
					if (!bus.isRunning()) {
						// Warns on the first miss and then on every 20th consecutive miss (counts
						// 20, 40, ...), and resets on a healthy check.
						if (reportCounter == 0) { 
							log.warn("CAN Bus Thread not running");
						} else if (reportCounter > 0 && reportCounter % 20 == 0 && log.isWarnEnabled()){
							log.warn("CAN Bus Thread still not running. " + reportCounter);
						}
						reportCounter++;
					} else {
						log.trace("CAN Bus Thread ok");
						reportCounter = 0;
					}
				}
			} catch (Exception ex) {
				log.error("canBusCheck", ex);
			}
		}
		
		protected boolean ibuttonAliveCheck() {
	
			IButtonHandler ibutton
				= (IButtonHandler) Main.blackboard.get("ibuttonHandler");
			
			if (ibutton != null) {
				
				// The handler's liveness is only logged; the result is the device monitor state,
				// and run ignores it.
				boolean alive = ibutton.isAlive();
				log.trace("ibutton alive: " + alive);
				
				alive = ibutton.getDeviceMonitor().isMonitorRunning();
				log.trace("ibutton monitor running: " + alive);
				
				return alive;
			}
			
			log.trace("no ibutton");
			// No handler on the blackboard counts as not alive.
			return false;
		}
		
		/**
		 * Synchronized because the GPS probe thread calls it; a failed lookup leaves the field
		 * null, so the next run retries.
		 */
		protected synchronized void initGpsService() throws Exception {
			
			if (gpsService == null) {
				gpsService = (GPSService) InfomanIOUtil.getSharedInstance()
						.getServiceImpl("infoman.service.gps");
			}
		}
		
		/**
		 * Called from the probe thread and from the reboot paths; non-IO failures are wrapped in
		 * IOException, and the field stays null so later calls retry the lookup.
		 */
		protected synchronized void initPowerManagement() throws IOException {
			
			if (powerManagement == null) {
				try {
					powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance()
						.getServiceImpl("infoman.service.power");
				}
				catch (IOException ex) {
					powerManagement = null;
					throw ex;
				}
				catch (Exception ex) {
					powerManagement = null;
					log.error("initPowerManagement() runs during create "
						+ "service into", ex);
					throw new IOException("runs during create service "
						+ "into " + ex.getMessage());
				}
			}
		}
		/**
		 * Wraps ClassNotFoundException in NoClassDefFoundError; it is used only to obtain the
		 * class for the logger.
		 */
		static Class classForName(String className) {
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

		static Class swWatchdogTaskClass;
	}
