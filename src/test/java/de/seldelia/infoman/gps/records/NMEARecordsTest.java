/*
 * Checks the NMEA record classes one behaviour per test: RMC date parsing and its return codes,
 * trust by status, the GGA altitude getter, GPSAngle's split into degree, minute, seconds and
 * hemisphere, and RMC event time and equality. Each test builds its own records, so they share no
 * state.
 */
package de.seldelia.infoman.gps.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The Java side of the NMEA records that the gps library fills: RMC date and validity, GGA altitude,
 * angles, event time and record equality.
 */
public class NMEARecordsTest {

    @Test
    public void rmcDateIsReadAsUtcAndBadDatesAreRefused() {
        RMC rmc = new RMC();
        // The string is day, month, two-digit year, hour, minute, second and milliseconds: 10, 12,
        // 26, 12, 34, 56 and 789, with 26 read as 2026. A return of 0 means it parsed.
        assertEquals(0, rmc.setDate("101226123456.789"));
        // Reading the fields in UTC shows that the date was built as UTC, since a local zone would
        // shift the hour.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(rmc.getDate());
        assertEquals(2026, c.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(10, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(34, c.get(Calendar.MINUTE));
        assertEquals(56, c.get(Calendar.SECOND));
        assertEquals(789, c.get(Calendar.MILLISECOND));

        RMC empty = new RMC();
        // An empty field still returns 0, but it sets no date.
        assertEquals("no date in the record", 0, empty.setDate(""));
        assertNull(empty.getDate());
        // Letters in the month digits make setDate return -1.
        assertEquals(-1, empty.setDate("1012xx123456.000"));
    }

    @Test
    public void rmcIsTrustedOnlyWithStatusA() {
        RMC rmc = new RMC();
        rmc.setStatus('A');
        assertTrue(rmc.isTrusted());
        rmc.setStatus('V');
        assertFalse(rmc.isTrusted());
    }

    @Test
    public void ggaAltitudeKeepsTheSignAndTheLeadingZerosOfItsFraction() {
        GGA gga = new GGA();
        // the library fills antennaAltitude and its integer and decimal parts from the sentence's "-0.05"
        try {
            // The fields are written directly because no sentence is parsed here. Integer part 0
            // cannot hold the minus sign, and decimal part 5 stands for .05, so the getter must
            // give -0.05 and not 0.05 or 0.5.
            java.lang.reflect.Field a = GGA.class.getDeclaredField("antennaAltitude");
            java.lang.reflect.Field i = GGA.class.getDeclaredField("antennaAltitudeIntegerPart");
            java.lang.reflect.Field d = GGA.class.getDeclaredField("antennaAltitudeDecimalPart");
            a.setAccessible(true);
            i.setAccessible(true);
            d.setAccessible(true);
            a.setDouble(gga, -0.05);
            i.setInt(gga, 0);
            d.setInt(gga, 5);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        assertEquals(-0.05, gga.getAntennaAltitude(), 1e-9);
    }

    @Test
    public void anglesAreMilliArcSecondsWithTheirHemisphere() {
        // 48 deg 07.500' N = 48 * 3600000 + 7.5 * 60000
        GPSAngle lat = new GPSAngle(48 * 3600000 + 450000, GPSAngle.LATITUDE);
        // The remaining 450000 ms are 7 minutes (420000 ms) plus 30000 ms, which is 30.0 seconds.
        assertEquals(48, lat.getDegree());
        assertEquals(7, lat.getMinute());
        assertEquals(30.0, lat.getSeconds(), 1e-6);
        assertEquals('N', lat.getHemisphere());
        // Negative values give south or west, and zero counts as east.
        assertEquals('S', new GPSAngle(-1, GPSAngle.LATITUDE).getHemisphere());
        assertEquals('W', new GPSAngle(-1, GPSAngle.LONGITUDE).getHemisphere());
        assertEquals('E', new GPSAngle(0, GPSAngle.LONGITUDE).getHemisphere());
    }

    @Test
    public void eventTimeAndEqualityFollowTheRecord() {
        RMC a = new RMC();
        a.setRecord("$GPRMC,x*00");
        a.eventTimeSec = 1000;
        a.eventTimeUSec = 250000;
        // 1000 s and 250000 µs give 1000250, so the result is in milliseconds.
        assertEquals(1000250, a.getEventTime());
        RMC b = new RMC();
        b.setRecord("$GPRMC,x*00");
        // b has no event time, so equality does not look at it.
        assertEquals(a, b);
        GGA g = new GGA();
        g.setRecord("$GPRMC,x*00");
        // The text is the same but the record is a GGA, so the record class also counts.
        assertFalse("another record type is never equal", a.equals(g));
        b.setRecord("$GPRMC,y*00");
        assertFalse(a.equals(b));
    }
}
