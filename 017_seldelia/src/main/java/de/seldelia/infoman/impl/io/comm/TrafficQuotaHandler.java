/*
 * Tracks the traffic of one configured network device against a byte quota per period and reacts
 * when the quota is reached or reset. setupTrafficQuotaHandler builds the handler. Its init reads
 * the configuration, restores the persisted count and dates from Main.blackboard, schedules a
 * one-shot CheckExpireDate on Main.timer and registers as observer of the device's measurement
 * item. Each measurement arrives through blackboardItemChanged, which updates and persists
 * currentUsedQuota and calls checkQuota; doAction then sends messages or notifications or stops
 * the event queue. When the timer fires, resetQuota folds the count into oldQuota, runs
 * doAction(true), computes new dates and schedules the next timer, so resets chain from period to
 * period.
 */
package de.seldelia.infoman.impl.io.comm;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.linux.kernel.NetworkDeviceStatistic;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handles traffic quota for gprs, wlan and eth0.
 */
public class TrafficQuotaHandler implements BlackboardItemObserver {

    private static final Log log = LogFactory.getLog(TrafficQuotaHandler.class);

    /**
     * Property holding the time zone ID used for the 23:59 reset time in createTimerTask and for
     * the daily-period check in setExpireDate.
     */
    private static final String TIMEZONE_KEY = "infoman.timezone";

    /**
     * wlan, gprs, eth0
     */
    private static final String TRAFFIC_QUOTAS_CONFIG_KEY = "trafficquota.device";

    /**
     * Persistent stored Device Quota
     */
    private static final String TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY = "trafficQuota.";

    /**
     * Handlers keyed by device name. setupTrafficQuotaHandler fills it only while it is empty, so
     * repeated calls create no further handlers.
     */
    private static final Map trafficQuotaHandlers = new HashMap();

    /**
     * blackboard item of the DatavolumeMeasurementTask for this device
     */
    private String datavolumeMeasurementTask_Blackboard_Item;

    /**
     * possible values gprs, eth0, wlan
     */
    private String deviceName;

    /**
     * possible values daily, weekly, monthly
     */
    private String quotaPeriod;

    /**
     * quota-timezone
     */
    private String timeZone;

    /**
     * possible values notification, scanmanmesage, EventQueueStop
     */
    private String[] action;

    /**
     * used traffic since the last reset
     */
    private volatile long currentUsedQuota;

    /**
     * upper constraint
     */
    private long quota;

    /**
     * to reset start
     */
    private Date startDate;

    /**
     * reset end
     */
    private Date expireDate;

    /**
     * unit id
     */
    private long unitId;

    /**
     * traffic already accounted for before the last reset
     */
    private long oldQuota;

    /**
     * is quota reached?
     */
    private boolean quotareached;

    /**
     * Default private constructor.
     * Waits for observed changes of the blackboard events.
     */
    private TrafficQuotaHandler(String deviceName, Properties properties) {
        // deviceName must be set before init, which builds every configuration and blackboard key
        // from it.
        this.deviceName = deviceName;
        this.oldQuota = 0;
        // init schedules the timer and registers the observer, so a handler is active as soon as
        // it is constructed.
        this.init(properties);
    }

    /**
     * Checks if there are traffic handler to watch.
     */
    public static void setupTrafficQuotaHandler(Properties properties) {
        log.trace("setupTrafficQuotaHandler");
        // All three checks compare the same single property value, so at most one matches and at
        // most one handler is created; for example, trafficquota.device=gprs creates only the gprs
        // handler.
        if (trafficQuotaHandlers.isEmpty()) {
            TrafficQuotaHandler trafficQuotaHandler = null;
            if (isWlanEnabled(properties)) {
                trafficQuotaHandler = new TrafficQuotaHandler("wlan", properties);
            }
            if (isGprsEnabled(properties)) {
                trafficQuotaHandler = new TrafficQuotaHandler("gprs", properties);
            }
            if (isEthEnabled(properties)) {
                trafficQuotaHandler = new TrafficQuotaHandler("eth0", properties);
            }
            // Nothing is stored when the property is absent or names some other device.
            if (trafficQuotaHandler != null) {
                trafficQuotaHandlers.put(trafficQuotaHandler.deviceName, trafficQuotaHandler);
            }
        }
        log.trace("setupTrafficQuotaHandler done.");
    }

    /**
     * @see BlackboardItemObserver#blackboardItemChanged(String, Object)
     */
    public void blackboardItemChanged(String blackboardItem, Object itemValue) {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Blackboard Item Changed with key").append(blackboardItem).toString());
        }
        // Only the measurement item for this handler's device is handled; notifications for other
        // keys are ignored.
        if (datavolumeMeasurementTask_Blackboard_Item.equals(blackboardItem)) {
            final NetworkDeviceStatistic nds = (NetworkDeviceStatistic) itemValue;
            long transmitQuota;
            // The statistic is a running byte counter, and subtracting oldQuota leaves the traffic
            // since the last reset. Example: oldQuota 800 and a counter of 900 give 100.
            if ((nds.getReceivedBytes() + nds.getTransmitBytes()) > this.oldQuota) {
                transmitQuota = (nds.getReceivedBytes() + nds.getTransmitBytes()) - this.oldQuota;
            } else {
                // A counter at or below oldQuota is taken as restarted, so the whole counter
                // counts and the baseline is dropped to zero.
                transmitQuota = nds.getReceivedBytes() + nds.getTransmitBytes();
                this.oldQuota = 0;
            }
            // When the stored count is above the sample, as after a restore from the blackboard,
            // the sample is added: 1000 plus 300 gives 1300. Otherwise the sample replaces the
            // count: 500 followed by 800 leaves 800.
            if (this.currentUsedQuota > transmitQuota) {
                this.currentUsedQuota = this.currentUsedQuota + transmitQuota;
            } else {
                this.currentUsedQuota = transmitQuota;
            }
            // Persisted as a string under trafficQuota.<device>.currentUsedQuota so that init can
            // restore it after a restart.
            Main.blackboard.put(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".currentUsedQuota").toString(), Long.toString(this.currentUsedQuota));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("CurrentQuota:").append(this.currentUsedQuota).toString());
            }
            // Runs after persisting, so the stored value already includes this sample.
            checkQuota();
        }
    }

    /**
     * @return the current used quota
     */
    public long getCurrentUsedQuota() {
        return this.currentUsedQuota;
    }

    /**
     * @return the traffic quota
     */
    public long getQuota() {
        return this.quota;
    }

    public float getQuotaPercent() {
        // Returns a fraction, not a percentage: 250 used of 1000 gives 0.25. Because this is float
        // division, a zero quota yields Infinity or NaN instead of throwing.
        return (float) this.currentUsedQuota / this.quota;
    }

    /**
     * Initializes the TrafficQuotaHandler.
     */
    public void init(Properties properties) {
        // ////////////////////////////////////////////
        // read configuration
        // ////////////////////////////////////////////
        if (properties != null) {
            if (log.isDebugEnabled()) {
                log.debug("Init TrafficQuotaHandler.");
            }
            // The measurement item key is needed for the observer registration at the end of this
            // method.
            this.datavolumeMeasurementTask_Blackboard_Item = DatavolumeMeasurementTask.getInstance().getBlackboardItem(this.deviceName);
            final String key = new StringBuffer().append(TRAFFIC_QUOTAS_CONFIG_KEY).append(".").append(this.deviceName).toString();
            // A missing or non-numeric quota property makes parseLong throw NumberFormatException,
            // which ends init before the timer and the observer are set up.
            this.quota = (long) Long.parseLong(properties.getProperty(new StringBuffer().append(key).append(".quota").toString()));
            this.quotaPeriod = properties.getProperty(new StringBuffer().append(key).append(".quotaPeriod").toString());
            // doAction later matches these words exactly: scanmanmesage, notification and
            // EventQueueStop.
            this.action = ConfigParserUtil.getStringArray(properties, new StringBuffer().append(key).append(".action").toString());
            // Without a stored value, currentUsedQuota stays at zero.
            if (Main.blackboard.contains(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(deviceName).append(".currentUsedQuota").toString())) {
                if (log.isDebugEnabled()) {
                    log.debug("Read TrafficQuota from Blackboard.");
                }
                Long blackboardCurrentQuota = Long.valueOf((String) Main.blackboard.get(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".currentUsedQuota").toString()));
                this.currentUsedQuota = blackboardCurrentQuota.longValue();
            }
            this.timeZone = properties.getProperty(TIMEZONE_KEY);
            // ////////////////////////////////////////////
            // read/get startdate
            // ////////////////////////////////////////////
            final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // The MEDIUM format keeps only the date, in the default locale, so a restored
            // startDate falls at midnight of its day.
            if (Main.blackboard.contains(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".startDate").toString())) {
                if (log.isDebugEnabled()) {
                    log.debug("Read StartDate from Blackboard");
                }
                try {
                    this.startDate = df.parse((String) Main.blackboard.get(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".startDate").toString()));
                } catch (final ParseException pex) {
                    // On a parse failure, startDate keeps its previous value, which is null on the
                    // first init.
                    log.error("While parsing startDate runs into", pex);
                }
            } else {
                // startDate is assigned here because setExpireDate reads it further down.
                this.startDate = new java.util.Date();
                Main.blackboard.put(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".startDate").toString(), df.format(this.startDate));
            }
            // ////////////////////////////////////////////
            // get expire date
            // ////////////////////////////////////////////
            if (Main.blackboard.contains(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".expireDate").toString())) {
                if (log.isDebugEnabled()) {
                    log.debug("Read expireDate from Blackboard");
                }
                try {
                    this.expireDate = df.parse((String) Main.blackboard.get(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".expireDate").toString()));
                } catch (final ParseException pex) {
                    // On a parse failure, expireDate keeps its previous value.
                    log.error("While parsing expireDate runs into", pex);
                }
            } else {
                // Derived from quotaPeriod and startDate, then stored without a time of day, like
                // startDate.
                this.expireDate = setExpireDate(this.quotaPeriod);
                Main.blackboard.put(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".expireDate").toString(), df.format(this.expireDate));
            }
            // ////////////////////////////////////////////
            // set unit id
            // ////////////////////////////////////////////
            this.unitId = Main.getAllUnitIds(properties)[0];
            // ////////////////////////////////////////////
            // create TimerTask
            // ////////////////////////////////////////////
            createTimerTask();
            // ////////////////////////////////////////////
            // register to "find" new datavolumemeasurementItems
            // ////////////////////////////////////////////
            Main.blackboard.addObserver(this, this.datavolumeMeasurementTask_Blackboard_Item);
            if (log.isDebugEnabled()) {
                log.debug("Init TrafficQuotaHandler done.");
            }
        }
    }

    /**
     * @return true, if maximum quota is exceeded, else false
     */
    public boolean isQuotaOverrun() {
        // Reaching the quota exactly counts as an overrun: 1000 used of 1000 returns true.
        return this.currentUsedQuota >= this.quota;
    }

    public String toString() {
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("action", this.action);
        toStringBuilder.append("deviceName", this.deviceName);
        toStringBuilder.append("quota", this.quota);
        toStringBuilder.append("quotaPeriod", this.quotaPeriod);
        toStringBuilder.append("currentUsedQuota", this.currentUsedQuota);
        return toStringBuilder.toString();
    }

    /**
     * check if quota is reached and what to do
     */
    private void checkQuota() {
        // Called on every measurement while over quota. The quotareached flag inside doAction
        // limits messages and the queue stop to once per period, but the info log repeats each
        // time.
        if (isQuotaOverrun()) {
            doAction(false);
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Quota reached. Quota=").append(this.quota).append(" currentQuota=").append(this.currentUsedQuota).toString());
            }
        }
    }

    /**
     * creates a new TimerTask with QuotaPeriod
     */
    private void createTimerTask() {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        final TimeZone tz = TimeZone.getTimeZone(this.timeZone);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("TimeZone :").append(tz.getDisplayName(Locale.PRC)).toString());
        }
        final Calendar cal = Calendar.getInstance(tz);
        cal.setTime(this.expireDate);
        // The task fires at 23:59:00 of the expiry day in the quota zone, not at the stored expiry
        // time. Example: an expiry on 17 Mar gives 17 Mar 23:59:00.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("TimerTask Schedule: ").append(cal.getTime()).toString());
            log.debug(new StringBuffer().append("CheckExpireDate: ").append(cal.getTime()).toString());
        }
        // This handler is passed as both constructor arguments; run calls resetQuota on the second
        // one.
        final CheckExpireDate checkExpireDate = new CheckExpireDate(this, this);
        // Publishes the scheduled time under a fixed key that every handler shares.
        Main.blackboard.put("TimerTask schedule:", cal.getTime());
        // One-shot schedule: a time already in the past makes Timer run the task at once, and only
        // resetQuota schedules the next task.
        Main.timer.schedule(checkExpireDate, cal.getTime());
    }

    /**
     * actionEnded true means a period reset, and false means the quota was reached. The actions
     * are handled in the order scanmanmesage, notification, EventQueueStop. On reaching the quota,
     * messages are queued before the queue is stopped; on reset, they are queued before it is
     * started again.
     */
    private void doAction(boolean actionEnded) {
        if (actionEnded) {
            log.info("quota reset");
        } else {
            log.info("quota reached");
        }
        if (ArrayUtils.contains(this.action, "scanmanmesage")) {
            if (actionEnded) {

                if (log.isDebugEnabled()) {
                    log.debug("Send scanmanmesage reset Quota.");
                }

                Properties scanmanMessageEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { new StringBuffer().append("Traffic Quota for ").append(this.deviceName).append("will be reset.").toString() });
                // With EventQueueStop configured, the queue is still stopped at this point, so the
                // event goes through the add overload with a long argument, and any failure is
                // only logged.
                if (ArrayUtils.contains(this.action, "EventQueueStop")) {
                    try {
                        Main.eventQueue.add(scanmanMessageEvent, 3600000L);
                    } catch (Exception e) {
                        log.error("doAction runs into", e);
                    }
                } else {
                    Main.eventQueue.add(scanmanMessageEvent);
                }
            } else {
                // Only the first overrun of a period sends the message, because quotareached is
                // set at the end of this method.
                if (!this.quotareached) {

                    if (log.isDebugEnabled()) {
                        log.debug("Quota reached. Send scanmanmesage.");
                    }

                    Properties scanmanMessageEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, new String[] { new StringBuffer().append("Traffic Quota for ").append(this.deviceName).append("reached.").toString() });
                    Main.eventQueue.add(scanmanMessageEvent);
                }
            }
        }
        if (ArrayUtils.contains(this.action, "notification")) {
            if (actionEnded) {

                if (log.isDebugEnabled()) {
                    log.debug("Send notification reset Quota.");
                }

                // Reports currentUsedQuota, which resetQuota has already set to zero, with false
                // marking a reset.
                Properties notifyEvent = WwtEventBuilder.getSharedInstance().createNotifyEvent(this.unitId, System.currentTimeMillis(), this.currentUsedQuota, false);
                if (ArrayUtils.contains(this.action, "EventQueueStop")) {
                    try {
                        Main.eventQueue.add(notifyEvent, 3600000L);
                    } catch (Exception e) {
                        log.error("doAction runs into", e);
                    }
                } else {
                    Main.eventQueue.add(notifyEvent);
                }
            } else {
                if (!this.quotareached) {

                    if (log.isDebugEnabled()) {
                        log.debug("Quota reached. Send notification.");
                    }

                    // Carries the current count, with true marking that the quota was reached.
                    Properties notifyEvent = WwtEventBuilder.getSharedInstance().createNotifyEvent(this.unitId, System.currentTimeMillis(), this.currentUsedQuota, true);
                    Main.eventQueue.add(notifyEvent);
                }
            }
        }
        if (ArrayUtils.contains(this.action, "EventQueueStop")) {
            if (actionEnded) {

                if (log.isDebugEnabled()) {
                    log.debug("Eventqueue will be started.");
                }

                // The watchdog call is made only when that task exists, and always before the
                // queue is restarted.
                if (InfomanMain.swWatchdogTask != null) {
                    InfomanMain.swWatchdogTask.skipEventLastSendTryTest();
                }
                Main.eventQueue.start();
            } else {
                if (!this.quotareached) {

                    if (log.isDebugEnabled()) {
                        log.debug("Quota reached. Eventqueu will be stoped.");
                    }

                    Main.eventQueue.setPersistenceMode();
                    Main.eventQueue.stop();
                }
            }
        }
        // The flag is updated only after all actions, so the guards above see the state from
        // before this call.
        if (!actionEnded) {
            this.quotareached = true;
        } else {
            this.quotareached = false;
        }
        if (log.isDebugEnabled()) {
            log.debug("doAction ends");
        }
    }

    /**
     * check if quota handling of eth is enabled.
     */
    private static boolean isEthEnabled(Properties properties) {
        // Null properties disable every device. A missing key defaults to none, which matches no
        // device name.
        if (properties == null) {
            return false;
        }
        return properties.getProperty(TRAFFIC_QUOTAS_CONFIG_KEY, "none").equals("eth0");
    }

    /**
     * check if quota handling of gprs is enabled.
     */
    private static boolean isGprsEnabled(Properties properties) {
        // Same check as for eth0, compared against gprs.
        if (properties == null) {
            return false;
        }
        return properties.getProperty(TRAFFIC_QUOTAS_CONFIG_KEY, "none").equals("gprs");
    }

    /**
     * check if quota handling of wlan is enabled.
     */
    private static boolean isWlanEnabled(Properties properties) {
        // Same check as for eth0, compared against wlan.
        if (properties == null) {
            return false;
        }
        return properties.getProperty(TRAFFIC_QUOTAS_CONFIG_KEY, "none").equals("wlan");
    }

    /**
     * reset Quota
     */
    private void resetQuota() {
        if (log.isDebugEnabled()) {
            log.debug("Traffic Quota is reset.");
        }
        // remember the traffic counted so far, so later device statistics only add the new part
        this.oldQuota = this.oldQuota + this.currentUsedQuota;
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Old Quota :").append(this.oldQuota).toString());
        }
        // Zeroed before doAction, so the reset notification reports 0; the zero reaches the
        // blackboard only with the next measurement. Example: oldQuota 0 and a count of 800 give
        // oldQuota 800, after which a counter of 900 counts as 100.
        this.currentUsedQuota = 0;
        doAction(true);
        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // startDate is renewed before setExpireDate, which measures from it. With a daily period
        // the reset fires at 23:59, so the new expiry falls on the next day.
        this.startDate = new java.util.Date();
        this.expireDate = setExpireDate(this.quotaPeriod);
        Main.blackboard.put(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".startDate").toString(), df.format(this.startDate));
        Main.blackboard.put(new StringBuffer().append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY).append(this.deviceName).append(".expireDate").toString(), df.format(this.expireDate));
        // Scheduling the next task here chains the resets. If anything above throws, run only logs
        // it and no further reset is scheduled.
        createTimerTask();
    }

    /**
     * finds the expire Date for every Quota
     * 
     * @param quotaPeriod
     * @return expireDate
     */
    private Date setExpireDate(String quotaPeriod) {
        // cal uses the default time zone, while the 23:59 check below uses the quota zone.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(this.startDate);
        // a daily quota expires on the start day itself, or on the next day when it starts at the reset time
        if (!quotaPeriod.equals("daily")) {
            // Any other period word leaves the expiry equal to startDate, and a null period throws
            // NullPointerException at the equals call.
            if (quotaPeriod.equals("weekly")) {
                // Example: a start on 10 Mar at 14:00 gives 17 Mar at 14:00, which createTimerTask
                // then moves to 23:59.
                cal.add(Calendar.DATE, 7);
            }
            if (quotaPeriod.equals("monthly")) {
                // Calendar clamps the day, so 31 Jan plus one month gives the last day of
                // February.
                cal.add(Calendar.MONTH, 1);
            }
        } else {
            final Calendar resetCal = Calendar.getInstance(TimeZone.getTimeZone(this.timeZone));
            resetCal.setTime(this.startDate);
            // Only a start at exactly 23:59 in the quota zone moves the expiry forward; a restored
            // start at midnight stays on the same day.
            if (resetCal.get(Calendar.HOUR_OF_DAY) == 23 && resetCal.get(Calendar.MINUTE) == 59) {
                cal.add(Calendar.DATE, 1);
            }
        }
        return cal.getTime();
    }

    /**
     * This is the TimerTask which resets the Quota
     */
    static class CheckExpireDate extends TimerTask {

        private final TrafficQuotaHandler owner;
        private TrafficQuotaHandler trafficQuotaHandler;

        public CheckExpireDate(TrafficQuotaHandler owner, TrafficQuotaHandler trafficQuotaHandler) {
            this.owner = owner;
            this.trafficQuotaHandler = trafficQuotaHandler;
        }

        /**
         * Exceptions are caught and logged because an exception escaping a TimerTask cancels the
         * whole java.util.Timer, and with it every other task scheduled on Main.timer.
         */
        public void run() {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("TrafficQuota TimerTask start.");
                }
                this.trafficQuotaHandler.resetQuota();
                if (log.isDebugEnabled()) {
                    log.trace("TrafficQuota TimerTask end.");
                }
            } catch (Exception e) {
                log.error("runs into", e);
            }
        }
    }
}
