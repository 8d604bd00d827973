/*
 * Builds DataL GPS packets in three Wherenet 24730 formats from one fixed position and compares
 * their hex dumps. The position helper puts angles and status into an RMC and altitude into a GGA,
 * setting non-public members by reflection. It then wraps both records in a GPSPositionEvent
 * inside a CurrentPosition. The hex helper turns each packet into upper-case byte pairs, and every
 * packet checked starts with opcode 0x60.
 */
package de.seldelia.infoman.handler.wwt.serialtag.format;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.GPSPositionEvent;
import de.seldelia.infoman.gps.records.AbstractPositionRecord;
import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.GPSAngle;
import de.seldelia.infoman.gps.records.RMC;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The DataL packets the Wherenet 24730 tag gets for a position (types 1, 3, 4): where latitude, longitude,
 * quality, height and the unit's id go. Position 48 07.000 N / 11 31.170 E (fractions of the degree in
 * millionths: 116666 and 519500), altitude 520.5 m; not on the board's VM the MAC is 00:50:C2:83:F7:DA.
 */
public class Wherenet24730FormatTest {

    /**
     * 48 degrees 7 minutes is 173220000 milliarcseconds, which is 0xA5320A0.
     */
    public static final int LAT_48_07 = 48 * 3600000 + 7 * 60000;
    /**
     * 10200 ms is 0.17 minute, which gives 31.170'. The sum, 41470200, is 0x278C8F8.
     */
    public static final int LON_11_31 = 11 * 3600000 + 31 * 60000 + 10200;

    /** A position as the GPS receiver gives it: RMC (angles in arc milliseconds, status) and GGA (altitude). */
    public static CurrentPosition position(int lat, int lon, char status) throws Exception {
        RMC rmc = new RMC();
        rmc.setRecordName("RMC");
        // setAngles and setStatus are reached by reflection because the test cannot call them
        // directly.
        Method angles = AbstractPositionRecord.class.getDeclaredMethod("setAngles", new Class[] {GPSAngle.class, GPSAngle.class});
        angles.setAccessible(true);
        angles.invoke(rmc, new Object[] {new GPSAngle(lat, GPSAngle.LATITUDE), new GPSAngle(lon, GPSAngle.LONGITUDE)});
        Method st = RMC.class.getDeclaredMethod("setStatus", new Class[] {char.class});
        st.setAccessible(true);
        // invoke needs an object, so the char is boxed in a Character.
        st.invoke(rmc, new Object[] {new Character(status)});
        GGA gga = new GGA();
        gga.setRecordName("GGA");
        Field a = GGA.class.getDeclaredField("antennaAltitude");
        a.setAccessible(true);
        a.setDouble(gga, 520.5);
        GPSPositionEvent ev = new GPSPositionEvent();
        ev.addNMEARecord(rmc);
        ev.addNMEARecord(gga);
        // The trusted flag is true only for status A.
        return new CurrentPosition(ev, status == 'A', "test");
    }

    private static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < b.length; k++) {
            // OR-ing with 0x100 always gives three hex digits, so substring(1) keeps two digits
            // with their leading zero. For example, 0x0F becomes 10f and then 0F.
            sb.append(Integer.toHexString(0x100 | (b[k] & 0xFF)).substring(1).toUpperCase());
        }
        return sb.toString();
    }

    @Test
    public void type1CarriesRawAnglesQualityNibbleAndMacDigits() throws Exception {
        // Type 1 carries the raw milliarcseconds: longitude 0x278C8F8 and latitude 0xA5320A0 are
        // 28 bits each and share the nibbles of byte 7.
        String p = hex(new Wherenet24730Type1().buildGPSPacket(position(LAT_48_07, LON_11_31, 'A'), 0x60));
        assertEquals("opcode, MAC F7 DA, quality 0x0F", "60F7DA0F", p.substring(0, 8));
        assertEquals("longitude 0x278C8F8 in bytes 4..7 (high nibble)", "278C8F", p.substring(8, 14));
        assertEquals("latitude's low 24 bits in bytes 8..10", "5320A0", p.substring(16, 22));
        assertEquals("byte 7: longitude's low nibble, latitude's top 4 bits", "8A", p.substring(14, 16));
        assertEquals("untrusted: quality 0", "00", hex(new Wherenet24730Type1().buildGPSPacket(position(LAT_48_07, LON_11_31, 'V'), 0x60)).substring(6, 8));
    }

    @Test
    public void type3CarriesMillionthsOfTheDegreeAndTagNumber() throws Exception {
        // The bytes read 60, F7 DA, quality 2F, longitude 519500 as 07ED4C, latitude 116666 as
        // 01C7BA, and then AA.
        assertEquals("60F7DA2F07ED4C01C7BAAA", hex(new Wherenet24730Type3().buildGPSPacket(position(LAT_48_07, LON_11_31, 'A'), 0x60)));
        // An untrusted position keeps the high nibble 2 and clears the quality nibble.
        assertEquals("20", hex(new Wherenet24730Type3().buildGPSPacket(position(LAT_48_07, LON_11_31, 'V'), 0x60)).substring(6, 8));
    }

    /**
     * The packet reads 60, then 12 34, quality 3F, the 20-bit longitude and latitude fractions
     * packed into five bytes, and height 0611.
     */
    @Test
    public void type4Spreads20BitFractionsAddsHeightAndDropsTheHemisphere() throws Exception {
        // lat 116666 -> 0x1DDDD, lon 519500 -> 0x84FDF (of 2^20 - 1); height (520.5 + 256) * 2 = 0x0611
        assertEquals("6012343F84FDF1DDDD0611", hex(new Wherenet24730Type4().buildGPSPacket(position(LAT_48_07, LON_11_31, 'A'), 0x60)));
        // Status V lowers byte 3 from 3F to 30, and the fractions match because the sign is not
        // carried.
        assertEquals("south/west gives the same fractions", "6012343084FDF1DDDD0611",
                hex(new Wherenet24730Type4().buildGPSPacket(position(-LAT_48_07, -LON_11_31, 'V'), 0x60)));
    }
}
