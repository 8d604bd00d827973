package de.seldelia.infoman.io.phytec.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The command frames for the power-management coprocessor: magic, code, three argument bytes, four
 * checksum bytes (c0 = 0xA6 ^ code, c[i] = the previous byte rotated right by one bit ^ arg[i-1]), CR LF.
 */
public class SerialPowerManagementFrameTest {

    /**
     * Eight bytes, among them 0xAA and a CR, start every frame.
     */
    private static final byte[] MAGIC = {'D', (byte) 0xAA, '2', '8', 'U', 'm', 'n', '\r'};

    /**
     * Builds the expected bytes. ByteArrayOutputStream.write(int) keeps only the low 8 bits of
     * each value.
     */
    private static byte[] frame(char code, int[] args, int[] crc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC, 0, MAGIC.length);
        out.write(code);
        for (int i = 0; i < args.length; i++) {
            out.write(args[i]);
        }
        for (int i = 0; i < crc.length; i++) {
            out.write(crc[i]);
        }
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    @Test
    public void framesCarryCodeArgumentsAndChecksum() {
        SerialPowerManagementIOAdapter pm = new SerialPowerManagementIOAdapter();
        // ping: 0xD6 -> rotr 0x6B ^ 'i' = 0x02 -> 0x01 ^ 'n' = 0x6F -> (odd: bit 0 rotates into bit 7) 0xB7 ^ 'g' = 0xD0
        assertArrayEquals(frame('p', new int[] {'i', 'n', 'g'}, new int[] {0xD6, 0x02, 0x6F, 0xD0}),
                pm.createCommand('p', new char[] {'i', 'n', 'g'}));
        // set pins: PWR_GSM (mask 0x20) on
        assertArrayEquals(frame('0', new int[] {0x20, 0x20, 0}, new int[] {0x96, 0x6B, 0x95, 0xCA}),
                pm.createCommand('0', new char[] {0x20, 0x20, 0}));
        // watchdog off, no arguments
        assertArrayEquals(frame('W', new int[] {0, 0, 0}, new int[] {0xF1, 0xF8, 0x7C, 0x3E}),
                pm.createCommand('W', new char[] {0, 0, 0}));
    }

    @Test
    public void commandWithoutThreeArgumentsIsRefused() {
        SerialPowerManagementIOAdapter pm = new SerialPowerManagementIOAdapter();
        try {
            pm.createCommand('G', new char[] {0, 0});
            fail("two arguments accepted");
        } catch (IllegalArgumentException expected) {
            // the frame has exactly three argument bytes
        }
    }
}
