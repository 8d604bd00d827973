/*
 * Feeds byte arrays built from int literals to each BlackboardFormatter and compares the returned
 * object, or expects an IllegalArgumentException for a length the format does not take. The worked
 * values show the byte order each format reads, signed against unsigned results, scaling, and the
 * text forms of part numbers and versions.
 */
package de.seldelia.infoman.io.can;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.seldelia.infoman.io.can.format.BigEndianInteger;
import de.seldelia.infoman.io.can.format.IntegerToBoolean;
import de.seldelia.infoman.io.can.linde.DevideBy10;
import de.seldelia.infoman.io.can.linde.LindePartNumber;
import de.seldelia.infoman.io.can.linde.Multiply32;
import de.seldelia.infoman.io.can.linde.SoftwareVersion;

import org.junit.Test;

/**
 * The formats of CAN mappings (format=...): the byte order each reads, the scaling, the Linde text forms, and the
 * lengths each refuses.
 */
public class BlackboardFormatterTest {

    /**
     * Casting lets values up to 0xFF be written as plain ints; 0x80 and above become negative
     * bytes.
     */
    private static byte[] bytes(int[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Passes only on IllegalArgumentException; a normal return fails here, and any other exception
     * fails the test as an error.
     */
    private static void assertRefused(BlackboardFormatter format, byte[] data) {
        try {
            format.formatBlackboardValue(data);
            fail("accepted " + data.length + " bytes");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void bigEndianIntegerReadsTheFirstByteAsTheHighest() {
        BlackboardFormatter format = new BigEndianInteger();
        assertEquals(new Integer(0x0102), format.formatBlackboardValue(bytes(new int[] { 0x01, 0x02 })));
        // With 0x80 first the Integer is negative, so no sign or unsigned step is applied; five
        // bytes do not fit an int and are refused.
        assertEquals(new Integer(0x80FF0001), format.formatBlackboardValue(bytes(new int[] { 0x80, 0xFF, 0x00, 0x01 })));
        assertRefused(format, new byte[5]);
    }

    @Test
    public void integerToBooleanIsTrueOnlyForTheExpectedLittleEndianValue() {
        BlackboardFormatter format = new IntegerToBoolean();
        // 258 = 0x0102. Little-endian, 02 01 gives 258 (true), 01 02 gives 513 (false), and the
        // single byte 02 gives 2 (false).
        format.setParam("258");
        assertEquals(Boolean.TRUE, format.formatBlackboardValue(bytes(new int[] { 0x02, 0x01 })));
        assertEquals(Boolean.FALSE, format.formatBlackboardValue(bytes(new int[] { 0x01, 0x02 })));
        assertEquals(Boolean.FALSE, format.formatBlackboardValue(bytes(new int[] { 0x02 })));
        assertRefused(format, new byte[5]);
    }

    @Test
    public void divideBy10AndMultiply32ScaleTheUnsignedLittleEndianValue() {
        // FA 00 is 250, so 25.0; FF FF is 65535, so 6553.5, which shows the value is read
        // unsigned, not as -1.
        assertEquals(new Double(25.0), new DevideBy10().formatBlackboardValue(bytes(new int[] { 0xFA, 0x00 })));
        assertEquals(new Double(6553.5), new DevideBy10().formatBlackboardValue(bytes(new int[] { 0xFF, 0xFF })));
        // 03 00 is 3, and 3 × 32 = 96; 0xFFFF × 32 = 2097120 still fits an int.
        assertEquals(new Integer(96), new Multiply32().formatBlackboardValue(bytes(new int[] { 0x03, 0x00 })));
        assertEquals(new Integer(0xFFFF * 32), new Multiply32().formatBlackboardValue(bytes(new int[] { 0xFF, 0xFF })));
        assertRefused(new DevideBy10(), new byte[5]);
        assertRefused(new Multiply32(), new byte[5]);
    }

    @Test
    public void lindePartNumberIsDottedAndPaddedToTenDigits() {
        // 1234567890 = 0x499602D2
        assertEquals("123.456.78.90",
                new LindePartNumber().formatBlackboardValue(bytes(new int[] { 0xD2, 0x02, 0x96, 0x49 })));
        // 12345 -> "     12345" before the dots
        assertEquals("   .  1.23.45",
                new LindePartNumber().formatBlackboardValue(bytes(new int[] { 0x39, 0x30, 0x00, 0x00 })));
        // Three bytes are too few for the four-byte value.
        assertRefused(new LindePartNumber(), new byte[3]);
    }

    @Test
    public void softwareVersionSplitsThousands() {
        // 0x03E8 = 1000 gives "1.0" and 0x07DF = 2015 gives "2.15": thousands before the dot, the
        // remainder after it without zero padding.
        assertEquals("1.0", new SoftwareVersion().formatBlackboardValue(bytes(new int[] { 0xE8, 0x03 })));
        assertEquals("2.15", new SoftwareVersion().formatBlackboardValue(bytes(new int[] { 0xDF, 0x07 })));
        assertRefused(new SoftwareVersion(), new byte[4]);
    }
}
