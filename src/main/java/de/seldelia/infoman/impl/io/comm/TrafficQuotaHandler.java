/*
 * Tracks the bytes one configured network device sends and receives against a configured quota,
 * and resets the count at the end of each daily, weekly or monthly period.
 * setupTrafficQuotaHandler reads the configuration and builds at most one handler. Its init loads
 * the quota settings, restores the persisted usage and period dates from Main.blackboard,
 * schedules a CheckExpireDate timer task and subscribes to the device's statistic item. Each
 * statistic update flows through blackboardItemChanged, which updates and persists the usage and
 * calls checkQuota. The first overrun in a period triggers doAction(false); the timer task's
 * resetQuota zeroes the count, calls doAction(true), stores new dates and schedules the next task.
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
import java.text.SimpleDateFormat;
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
 * The class takes care for sending the scanmanmesage, notification and activiate or deactivate EventQueue.
 */
public class TrafficQuotaHandler
implements BlackboardItemObserver {
    private static final Log log = LogFactory.getLog(TrafficQuotaHandler.class);
    private static final String TIMEZONE = "infoman.timezone";
    private static final String TRAFFIC_QUOTAS_CONFIG_KEY = "trafficquota.device";
    private static final String TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY = "trafficQuota.";
    /**
     * Registry of handlers keyed by device name; setupTrafficQuotaHandler only fills it while it
     * is empty, so later setup calls leave the existing handler in place.
     */
    private static Map Traffic_Quotas = new HashMap();

    private Date expireDate;
    private Date startDate;
    private String datavolumeMeasurementTask_Blackboard_Item;
    private String deviceName;
    private String quotaPeriod;
    private String timeZone;
    private String[] actions;
    /**
     * Usage for the current period, written by blackboardItemChanged and by resetQuota, which runs
     * from the timer task.
     */
    private volatile long currentUsedQuota;
    /**
     * Set by checkQuota once the overrun actions have run, and cleared by resetQuota, so the
     * reached actions fire at most once per period.
     */
    private volatile boolean quotaActionDone;
    /**
     * Offset subtracted from the device's cumulative byte counter to get the usage for the current
     * period.
     */
    private long oldQuota;
    private long quota;
    private long unitId;


    /**
     * Constructor
     * @param devName the network device
     * @param properties the configuration
     */
    private TrafficQuotaHandler(String devName, Properties properties) {
        // The device name must be set before init, because init builds every configuration and
        // blackboard key from it.
        super ();
        this.deviceName = devName;
        this.oldQuota = 0;
        init(properties);
    }

    /**
     * The method create instances for enabled network-device.
     * @param properties the configuration.
     */
    public static void setupTrafficQuotaHandler(Properties properties) {
          log.trace("setupTrafficQuotaHandler");
          // TRAFFIC_QUOTAS_CONFIG_KEY holds a single value, so at most one of the three checks
          // below is true and at most one handler is built. Constructing it already registers it
          // as an observer and schedules its timer, even before it is stored in the map.
          if (Traffic_Quotas.size() == 0) {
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
                if (trafficQuotaHandler != null) {
                    Traffic_Quotas.put(trafficQuotaHandler.deviceName, trafficQuotaHandler);
                }
          }
    }

    /**
     * Turns the device's cumulative counters into usage for the current period. For example, with
     * currentUsedQuota restored as 1000, oldQuota 0 and a first sample of 200 bytes: newValue is
     * 200, 1000 > 200, so usage becomes 1200 and oldQuota becomes 200 - 1200 = -1000. A following
     * sample of 300 then gives newValue 300 + 1000 = 1300, which replaces the usage directly.
     */
    public void blackboardItemChanged(String key, Object obj) {
        log.debug(
                        new StringBuffer()
                            .append("Blackboard Item Changed with key")
                            .append(key)
                            .toString()
                        );
        // Only the statistic item of this handler's own device is handled; notifications for other
        // keys are ignored.
        if (datavolumeMeasurementTask_Blackboard_Item.equals(key)) {
            NetworkDeviceStatistic netStatistic = (NetworkDeviceStatistic)obj;
            long deviceBytes = netStatistic.getReceivedBytes() + netStatistic.getTransmitBytes();
            long newValue;
            // A counter at or below the offset means the device counter started again from a lower
            // value, so the raw total is used and the offset is dropped.
            if (deviceBytes > this.oldQuota) {
                newValue = netStatistic.getReceivedBytes() + netStatistic.getTransmitBytes() - this.oldQuota;
            } else {
                newValue = netStatistic.getReceivedBytes() + netStatistic.getTransmitBytes();
                this.oldQuota = 0;
            }
            // A stored usage larger than the new delta means usage was restored from the
            // blackboard. The delta is added to it, and the offset is rebased so that later
            // samples continue from the combined value.
            if (this.currentUsedQuota > newValue) {
                this.currentUsedQuota += newValue;
                this.oldQuota = deviceBytes - this.currentUsedQuota;
            } else {
                this.currentUsedQuota = newValue;
            }
            // The usage is persisted as a decimal string, which init reads back with Long.valueOf.
            Main.blackboard.put(
                            new StringBuffer()
                                .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                                .append(this.deviceName)
                                .append(".currentUsedQuota")
                                .toString(),
                            Long.toString(this.currentUsedQuota)
                            );
            if (log.isDebugEnabled()) {
                log.debug(
                                new StringBuffer()
                                    .append("CurrentQuota:")
                                    .append(this.currentUsedQuota)
                                    .toString()
                                );
            }
            // Checking after persisting means the stored value already includes the sample that
            // caused an overrun.
            checkQuota();
        }
    }

    /**
     * Return currentused quota
     * @return currentUsedQuota
     */
    public long getCurrentUsedQuota() {
      return this.currentUsedQuota;
    }

    /**
     * @return quota
     */
    public long getQuota() {
        return this.quota;
    }

    /**
     * @return the percent wherein the quota is reached
     */
    public float getQuotaPercent() {
        // Returns a ratio rather than a percentage: 750 used of 1000 gives 0.75. Float division
        // means a quota of 0 yields Infinity or NaN, not an exception.
        return (float) this.currentUsedQuota / this.quota;
    }

    /**
     * Initial method of TrafficQuotaHandler
     */
    public void init(Properties properties) {
        if (properties != null) {
            if(log.isDebugEnabled()) {
                log.debug(
                                "Init TrafficQuotaHandler."
                                );
            }
            this.datavolumeMeasurementTask_Blackboard_Item = DatavolumeMeasurementTask
                            .getInstance()
                            .GetBlackboardItem(this.deviceName);

            String configKey = new StringBuffer()
                    .append(TRAFFIC_QUOTAS_CONFIG_KEY)
                    .append(".")
                    .append(deviceName)
                    .toString();

            // Long.parseLong throws NumberFormatException if the ".quota" entry is missing or not
            // numeric, which aborts construction.
            this.quota = Long.parseLong(
                    properties.getProperty(
                            new StringBuffer()
                            .append(configKey)
                            .append(".quota")
                            .toString()
                    )
            );
            this.quotaPeriod = properties.getProperty(
                            new StringBuffer()
                            .append(configKey)
                            .append(".quotaPeriod")
                            .toString()
            );
            this.actions = ConfigParserUtil.getStringArray(properties,
                            new StringBuffer()
                                .append(configKey)
                                .append(".action")
                                .toString()
            );
            // Restores the usage from an earlier run, so a restart does not start the period from
            // zero.
            if (Main.blackboard.contains(
                    new StringBuffer()
                        .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                        .append(this.deviceName)
                        .append(".currentUsedQuota")
                        .toString()
            )) {
                if(log.isDebugEnabled()) {
                    log.debug(
                                    "Read TrafficQuota from Blackboard."
                                    );
                }
                Long value = Long.valueOf((String)Main.blackboard.get(
                                new StringBuffer()
                                    .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                                    .append(this.deviceName)
                                    .append(".currentUsedQuota")
                                    .toString()
                ));
                this.currentUsedQuota = value.longValue();
            }
            this.timeZone = properties.getProperty(TIMEZONE);
            // The date is written in the default locale's MEDIUM date format, which has no time of
            // day. A restored date is therefore midnight, and createTimerTask moves it to 23:59.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            if (Main.blackboard.contains(
                    new StringBuffer()
                    .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                    .append(this.deviceName)
                    .append(".startDate")
                    .toString()
            )) {
                if (log.isDebugEnabled()) {
                    log.debug("Read StartDate from Blackboard");
                }
                try {
                    // DateUtils.parseDate tries the patterns in order: two day-month-year forms,
                    // then the MEDIUM pattern used for writing. A ParseException is thrown only if
                    // none of them matches.
                    this.startDate = DateUtils.parseDate(
                                    (String)Main.blackboard.get(
                                                    new StringBuffer()
                                                        .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                                                        .append(this.deviceName)
                                                        .append(".startDate")
                                                        .toString()
                                    ),
                                    new String[] {
                                                    "dd-MMM-yy",
                                                    "d-MMM-yy",
                                                    ((SimpleDateFormat) df).toPattern()
                                                  }
                    );
                } catch (ParseException ex) {
                    log.error("While parsing startDate runs into", ex);
                    // After a parse error the current time is used, but it is not written back;
                    // only the else branch persists a new start date.
                    this.startDate = new Date();
                }
            } else {
                this.startDate = new Date();
                Main.blackboard.put(
                                new StringBuffer()
                                    .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                                    .append(this.deviceName)
                                    .append(".startDate")
                                    .toString(),
                                df.format(this.startDate)
                                );
            }
            if (Main.blackboard.contains(
                    new StringBuffer()
                    .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                    .append(this.deviceName)
                    .append(".expireDate")
                    .toString()
            )) {
                if (log.isDebugEnabled()) {
                    log.debug("Read expireDate from Blackboard");
                }
                try {
                    this.expireDate = DateUtils.parseDate(
                                    (String)Main.blackboard.get(
                                                   new StringBuffer()
                                                       .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                                                       .append(this.deviceName)
                                                       .append(".expireDate")
                                                       .toString()
                                    ),
                                    new String[] {
                                                  "dd-MMM-yy",
                                                  "d-MMM-yy",
                                                  ((SimpleDateFormat) df).toPattern()
                                    }
                    );
                } catch(ParseException ex) {
                    log.error( "While parsing expireDate runs into", ex);
                    // After a parse error the expire date is recomputed from startDate and
                    // quotaPeriod, kept in memory only and not persisted.
                    this.expireDate = setExpireDate(this.quotaPeriod);
                }
            } else {
                this.expireDate = setExpireDate(this.quotaPeriod);
                Main.blackboard.put(
                                new StringBuffer()
                                    .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                                    .append(this.deviceName)
                                    .append(".expireDate")
                                    .toString(),
                                df.format(this.expireDate)
                                );
            }
            // Notification events carry the first unit id returned for this configuration.
            this.unitId = Main.getAllUnitIds(properties)[0];
            createTimerTask();
            // Registering last means no statistic update reaches blackboardItemChanged before the
            // quota, dates and timer are in place.
            Main.blackboard.addObserver(this, this.datavolumeMeasurementTask_Blackboard_Item);
            if(log.isDebugEnabled()) {
                log.debug(
                                "Init TrafficQuotaHandler done."
                                );
            }
        }
    }

    /**
     * Returns if a quota is reached.
     * @return true if the current quota has reached.
     */
    public boolean isQuotaOverrun() {
        // Usage exactly equal to the quota already counts as an overrun.
        return (this.currentUsedQuota >= this.quota);
     }

    public String toString() {
        ToStringBuilder sb = new ToStringBuilder(this);
        sb.append("action", this.actions);
        sb.append("deviceName", this.deviceName);
        sb.append("quota", this.quota);
        sb.append("quotaPeriod", this.quotaPeriod);
        sb.append("currentUsedQuota", this.currentUsedQuota);
        return sb.toString();
    }

    /**
     * Check if a Quota is reached. If Yes, do the action.
     */
    private void checkQuota() {
        // Setting the flag before doAction means an exception inside doAction still leaves the
        // flag set, so the actions are not retried in the same period.
        if (isQuotaOverrun() && !this.quotaActionDone) {
            this.quotaActionDone = true;
            doAction(false);
            if (log.isDebugEnabled()) {
                log.debug(
                                new StringBuffer()
                                    .append("Quota reached. Quota=")
                                    .append(this.quota)
                                    .append(" currentQuota=")
                                    .append(this.currentUsedQuota)
                                    .toString()
                                );
            }
        }
    }

    /**
     * Create a new TimerTask which will run at expireDate.
     */
    private void createTimerTask() {
        TimeZone timeZone= TimeZone.getTimeZone(this.timeZone);
        log.error("TimeZone :"+timeZone.getDisplayName(Locale.PRC));
        // The Calendar is created in the configured zone, so the 23:59 fields are set in that zone
        // rather than in the JVM default zone that setExpireDate uses.
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(this.expireDate);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);
        log.error(new StringBuffer()
                .append("TimerTask Schedule: ")
                .append(cal.getTime())
                .toString()
        );
        if(log.isDebugEnabled()) {
            log.debug(
                            new StringBuffer()
                                .append("CheckExpireDate: ")
                                .append(cal.getTime())
                                .toString()
                            );
        }
        TimerTask checkExpireDate = new CheckExpireDate(this,this);
        Main.blackboard.put("TimerTask schedule:", cal.getTime());
        Main.timer.schedule(checkExpireDate, cal.getTime());
    }

    /**
     * Do the action which will be defined by the configfile.
     * @param value true on reset, false when the quota is reached
     */
    private void doAction(boolean value) {
        if (log.isDebugEnabled())
            log.debug("doAction start with value:" +
                            Boolean.toString(value));

        if (ArrayUtils.contains(this.actions, "scanmanmesage")) {
            if (value) {
                if (log.isInfoEnabled())
                    log.info("Send scanmanmesage reset Quota.");
                Properties event = WwtEventBuilder
                                .getSharedInstance()
                                .createScanmanMsgEvent(
                                                (byte) 5,
                                                new String[] {
                                                                new StringBuffer()
                                                                    .append(
                                                                                    "Traffic Quota for ")
                                                                    .append(this.deviceName)
                                                                    .append("will be reset.")
                                                                    .toString()});
                // When the queue is being restarted on reset, this message is added through the
                // two-argument add, and any exception is logged rather than passed on. The overrun
                // branch uses the plain add.
                if (ArrayUtils.contains(this.actions, "EventQueueStop")) {
                    try {
                        Main.eventQueue.add(event, 3600000l);
                    } catch (Exception ex) {
                        log.error("doAction runs into", ex);
                    }
                } else {
                    Main.eventQueue.add(event);
                }
            } else {
                if (log.isInfoEnabled())
                    log.info("Quota reached. Send scanmanmesage.");
                Properties event = WwtEventBuilder
                                .getSharedInstance()
                                .createScanmanMsgEvent(
                                                (byte) 5,
                                                new String[] {
                                                                new StringBuffer()
                                                                    .append(
                                                                                    "Traffic Quota for ")
                                                                    .append(this.deviceName)
                                                                    .append("reached.")
                                                                    .toString()});
                Main.eventQueue.add(event);
            }
        }
        if (ArrayUtils.contains(this.actions, "notification")) {
            if (value) {
                if (log.isInfoEnabled())
                    log.info("Send notification reset Quota.");
                // On reset, resetQuota has already zeroed currentUsedQuota, so the reset
                // notification reports 0 and a false flag. The overrun notification reports the
                // usage that triggered it and a true flag.
                Properties event = WwtEventBuilder
                                .getSharedInstance()
                                .createNotifyEvent(
                                                this.unitId,
                                                System.currentTimeMillis(),
                                                this.currentUsedQuota,
                                                false);
                if (ArrayUtils.contains(this.actions, "EventQueueStop")) {
                    try {
                        Main.eventQueue.add(event, 3600000l);
                    } catch (Exception ex) {
                        log.error("doAction runs into", ex);
                    }
                } else {
                    Main.eventQueue.add(event);
                }
            } else {
                if (log.isInfoEnabled())
                    log.info("Quota reached. Send notification.");
                Properties event = WwtEventBuilder
                                .getSharedInstance()
                                .createNotifyEvent(
                                                this.unitId,
                                                System.currentTimeMillis(),
                                                this.currentUsedQuota,
                                                true);
                Main.eventQueue.add(event);
            }

        }
        if (ArrayUtils.contains(this.actions, "EventQueueStop")) {
            if (value) {
                if (log.isInfoEnabled())
                    log.info("Eventqueu will be started.");
                // The watchdog task may be absent, hence the null check before calling it.
                if (InfomanMain.swWatchdogTask != null) {
                    InfomanMain.swWatchdogTask.skipEventLastSendTryTest();
                }
                // Restarting the queue only happens on reset, and only when EventQueueStop is
                // configured.
                Main.eventQueue.start();
            } else {
                if (log.isInfoEnabled())
                    log.info("Quota reached. Eventqueu will be stoped.");
                // Persistence mode is set before stop, after this call's own reached messages were
                // queued.
                Main.eventQueue.setPersistenceMode();
                Main.eventQueue.stop();
            }
        }
        if (log.isDebugEnabled())
            log.debug("doAction ends");
    }

    /**
     * TimerTask, will be run at expire date
     */
    static class CheckExpireDate extends TimerTask {
        private TrafficQuotaHandler trafficQuotaHandler;

        /**
         * Constructor
         * @param outer the enclosing TrafficQuotaHandler instance
         * @param tqh the related TrafficQuotaHandler instance
         */
        public CheckExpireDate(TrafficQuotaHandler outer, TrafficQuotaHandler tqh) {
            this.trafficQuotaHandler = tqh;
        }

        /**
         * Exceptions are logged and not passed on. Because createTimerTask is the last step of
         * resetQuota, an exception earlier in the reset leaves no following task scheduled.
         */
        public void run() {
            try {
                log.info("TrafficQuota TimerTask start.");
                this.trafficQuotaHandler.resetQuota();
                log.info("TrafficQuota TimerTask end.");
            } catch(Exception ex) {
                log.error("runs into", ex);
            }
        }
    }

    /**
     * Returns true only when the device key is exactly "eth0". A missing key falls back to "none",
     * so it and null properties both give false.
     */
    private static boolean isEthEnabled(Properties properties) {
        if (properties== null) return false;
        return (properties.getProperty(TRAFFIC_QUOTAS_CONFIG_KEY, "none").equals("eth0"));
    }

    /**
     * Same check as isEthEnabled, but for the value "gprs".
     */
    private static boolean isGprsEnabled(Properties properties) {
        if (properties== null) return false;
        return (properties.getProperty(TRAFFIC_QUOTAS_CONFIG_KEY, "none").equals("gprs"));
    }

    /**
     * Same check as isEthEnabled, but for the value "wlan".
     */
    private static boolean isWlanEnabled(Properties properties) {
        if (properties== null) return false;
        return (properties.getProperty(TRAFFIC_QUOTAS_CONFIG_KEY, "none").equals("wlan"));
    }


    /**
     * Set the counter currentQuota to zero and do reset action.
     */
    private void resetQuota() {
        if (log.isDebugEnabled())
            log.debug("Traffic Quota is reset.");
        this.oldQuota = this.oldQuota + this.currentUsedQuota;
        if (log.isDebugEnabled())
            log.debug(
                            new StringBuffer()
                                .append("Old Quota :")
                                .append(this.oldQuota)
                                .toString()
                            );
        this.currentUsedQuota = 0;
        // Clearing the flag re-arms checkQuota for the new period.
        this.quotaActionDone = false;
        doAction(true);
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The new period starts now, not at the old expire date, so the next expire date is
        // counted from the moment the task actually ran.
        this.startDate = new Date();
        this.expireDate = setExpireDate(this.quotaPeriod);
        Main.blackboard.put(
                        new StringBuffer()
                            .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                            .append(this.deviceName)
                            .append(".startDate")
                            .toString(),
                        df.format(this.startDate)
                        );
        Main.blackboard.put(
                        new StringBuffer()
                            .append(TRAFFIC_QUOTAS_PERSISTENT_BLACKBOARD_KEY)
                            .append(this.deviceName)
                            .append(".expireDate")
                            .toString(),
                        df.format(this.expireDate)
                        );
        createTimerTask();
    }

    /**
     * Set the expireDate according to startDate and period.
     * @param period daily/weekly/monthly
     * @return the expired date
     */
    private Date setExpireDate(String period) {
        // Uses the JVM default time zone, unlike createTimerTask, which uses the configured zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.startDate);
        if (period.equals("daily")) {
            cal.add(Calendar.DATE, 1);
        }
        if (period.equals("weekly")) {
            cal.add(Calendar.DATE, 7);
        }
        if (period.equals("monthly")) {
            cal.add(Calendar.MONTH, 1);
        }
        return cal.getTime();
    }
}
