package de.seldelia.infoman.io.linux.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

/**
 * The offset of an NTP answer (what `TimeSync compare` reports) and how KernelTimeImpl applies an offset,
 * as NTPIntervalTimeService.sync does: offsets between maxAdjustOffset (1 s) and maxSlowAdjustOffset
 * (60 s) in steps of 1 s with a pause between them, smaller and larger ones at once; the RTC is written
 * after each step. The kernel call is recorded instead of made.
 */
public class NTPOffsetAdjustTest {

    /**
     * The kernel call, the pauses and the RTC writes are recorded in order instead of made, so the
     * clock is never touched.
     */
    private static List<String> adjust(long offset) throws Exception {
        final List<String> calls = new ArrayList<String>();
        KernelTimeImpl time = new KernelTimeImpl();
        time.adjustWrapper = time.new AdjustTimeWrapper() {
            void adjustTimeWrapper(long second, long useconds) {
                calls.add(second + "s" + useconds + "us");
            }

            void sleep(long interval) {
                calls.add("wait" + interval);
            }

            void syncHwclock() {
                calls.add("hwclock");
            }
        };
        time.adjust(offset);
        return calls;
    }

    @Test
    public void serverAheadGivesPositiveOffset() {
        // Offset = ((receive - originate) + (transmit - arrival)) / 2 = (3510 + 3490) / 2 = 3500
        // ms. Delay = (arrival - originate) - (transmit - receive) = 20 - 0 = 20 ms.
        long t = 1796938000000L;
        NtpV3Impl answer = new NtpV3Impl();
        answer.setOriginateTimeStamp(TimeStamp.getNtpTime(t));
        answer.setReceiveTimeStamp(TimeStamp.getNtpTime(t + 3510));
        answer.setTransmitTime(TimeStamp.getNtpTime(t + 3510));
        TimeInfo info = new TimeInfo(answer, t + 20, true);
        assertEquals(Long.valueOf(3500), info.getOffset());
        String report = NTPUtil.dumpTimeAccuracy(info);
        assertTrue(report, report.startsWith("offset:3500 delay:20 serverTime:"));
    }

    @Test
    public void offsetsBetweenOneSecondAndAMinuteGoInSteps() throws Exception {
        // 3500 ms gives three 1 s steps and a 500000 µs rest, with a 1000 ms pause between steps
        // and none after the last one.
        assertEquals(Arrays.asList("1s0us", "hwclock", "wait1000", "1s0us", "hwclock", "wait1000",
                "1s0us", "hwclock", "wait1000", "0s500000us", "hwclock"), adjust(3500));
        // A negative rest goes into the microseconds with zero seconds, as 0s-500000us.
        assertEquals(Arrays.asList("-1s0us", "hwclock", "wait1000", "-1s0us", "hwclock", "wait1000",
                "0s-500000us", "hwclock"), adjust(-2500));
    }

    @Test
    public void smallAndLargeOffsetsGoAtOnce() throws Exception {
        // 800 ms is below 1 s and -90000 ms beyond 60 s, so each goes in one call. An offset of 0
        // makes no call, not even to hwclock.
        assertEquals(Arrays.asList("0s800000us", "hwclock"), adjust(800));
        assertEquals(Arrays.asList("-90s0us", "hwclock"), adjust(-90000));
        assertEquals(new ArrayList<String>(), adjust(0));
    }
}
