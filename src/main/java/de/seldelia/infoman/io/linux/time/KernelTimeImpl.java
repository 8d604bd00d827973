/*
 * Moves the Linux system clock by a signed millisecond offset through a native call, then copies
 * the result to the hardware clock with hwclock -w. adjust splits medium offsets into fixed steps
 * separated by pauses, while small and very large offsets go through in a single call. configure
 * overrides the step size, the pause and the upper bound from properties. The static block loads
 * the native libraries only on the target platform, and the constructor likewise looks up the exec
 * service only there.
 */
package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KernelTimeImpl
        implements SystemTime {

    private static final Log log = LogFactory.getLog(KernelTimeImpl.class);
    private static final Log nativeLog = LogFactory.getLog(KernelTimeImpl.class.getName() + ".native");
    // configuration defaults
    protected static final int DEFAULT_MAX_ADJUST_OFFSET = 1000;
    protected static final int DEFAULT_ADJUST_INTERVAL = 1000;
    /**
     * Defaults give steps of 1,000 ms, one second apart, for offsets below 60,000 ms.
     */
    protected static final int DEFAULT_MAX_SLOW_ADJUST_OFFSET = 60 * DEFAULT_MAX_ADJUST_OFFSET;
    // configuration data
    protected int adjustInterval = DEFAULT_ADJUST_INTERVAL;
    protected int maxAdjustOffset = DEFAULT_MAX_ADJUST_OFFSET;
    protected int maxSlowAdjustOffset = DEFAULT_MAX_SLOW_ADJUST_OFFSET;
    AdjustTimeWrapper adjustWrapper = new AdjustTimeWrapper();
    private ExecService execService;

    public KernelTimeImpl()
            throws Exception {

        // Off the target platform execService stays null.
        if (PlatformUtil.isTargetPlatform()) {
            execService = (ExecService) InfomanIOUtil
                    .getSharedInstance()
                    .getServiceImpl("infoman.service.exec");
        }

    }

    public void adjust(long offsetInMillis)
            throws Exception {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer()
                    .append("adjust by ")
                    .append(offsetInMillis)
                    .toString());
        }
        // An offset of zero skips the loop entirely.
        while (Math.abs(offsetInMillis) > 0) {
            TimeVal timeVal;

            // offsets between maxAdjustOffset and maxSlowAdjustOffset are applied in steps
            if ((Math.abs(offsetInMillis) > maxAdjustOffset)
                    && (Math.abs(offsetInMillis) < maxSlowAdjustOffset)) {


                // Example with the defaults: 2,500 becomes two steps of 1,000 with a pause after
                // each, then a final 500, and -2,500 is stepped the same way with negative values.
                // An offset of 60,000 or more, or of 1,000 or less, is applied in one call.
                if (offsetInMillis >= 0) {
                    timeVal = splitOffset(maxAdjustOffset);
                    offsetInMillis -= maxAdjustOffset;
                } else {
                    timeVal = splitOffset(-1 * maxAdjustOffset);
                    offsetInMillis += maxAdjustOffset;
                }

            } else {
                timeVal = splitOffset(offsetInMillis);
                offsetInMillis = 0;
            }

            // delegates the call to adjustWrapper which will call the native method
            adjustWrapper.adjustTimeWrapper(timeVal.sec, timeVal.usec);
            // The hardware clock is rewritten after every step, not only at the end.
            adjustWrapper.syncHwclock();

            // No pause follows the last step.
            if (Math.abs(offsetInMillis) > 0) {
                adjustWrapper.sleep(adjustInterval);
            }
        }
    }

    public void configure(Properties serviceProps)
            throws Exception {
        setMaxAdjustOffset(ConfigParserUtil.getInteger(serviceProps, "infoman.timesync.maxAdjustOffset"));
        setAdjustInterval(ConfigParserUtil.getInteger(serviceProps, "infoman.timesync.adjustInterval"));
        setMaxSlowAdjustOffset(ConfigParserUtil.getInteger(serviceProps, "infoman.timesync.maxSlowAdjustOffset"));
    }

    public int getAdjustInterval() {
        return adjustInterval;
    }

    public int getMaxAdjustOffset() {
        return maxAdjustOffset;
    }

    public int getMaxSlowAdjustOffset() {
        return maxSlowAdjustOffset;
    }

    public void setAdjustInterval(int adjustInterval) {
        this.adjustInterval = adjustInterval;
    }

    public void setMaxAdjustOffset(int maxAdjustOffset) {
        this.maxAdjustOffset = maxAdjustOffset;
    }

    public void setMaxSlowAdjustOffset(int maxSlowAdjustOffset) {
        this.maxSlowAdjustOffset = maxSlowAdjustOffset;
    }

    public void setSystemTime(Date date)
            throws Exception {
        // The target date is reached through its difference from the current clock, so it goes
        // through the same stepping as any other offset.
        long diff = date.getTime() - System.currentTimeMillis();

        adjust(diff);
    }

    protected TimeVal splitOffset(long offset) {
        TimeVal result = new TimeVal();
        // Java division truncates toward zero, so 1,500 gives 1 s and 500,000 µs while -1,500
        // gives -1 s and -500,000 µs; both parts keep the sign of the offset.
        result.sec = offset / 1000;
        result.usec = (offset - result.sec * 1000) * 1000;

        return result;
    }

    /**
     * Tells the native library whether the ".native" logger has tracing enabled.
     */
    static native void setNativeLogging(boolean traceMode);

    private native void adjustTime(long second,
            long useconds);

    class AdjustTimeWrapper {

        void adjustTimeWrapper(long second,
                long useconds) {
            adjustTime(second, useconds);
        }

        /**
         * An interruption only ends the pause early; the interrupt is swallowed and stepping
         * continues.
         */
        void sleep(long interval) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
            }
        }

        void syncHwclock()
                throws Exception {
            execService.executeBlocking(new String[]{"hwclock", "-w"});
        }
    }

    protected class TimeVal {

        long sec;
        long usec;
    }

    static {
        // Off the target platform no native library is loaded and only a warning is logged.
        if (NativeInitUtil.isTargetPlatform()) {
            NativeInitUtil.loadLibraries();
            setNativeLogging(nativeLog.isTraceEnabled());
        } else {
            log.warn("native libraries not loaded");
        }
    }
}
