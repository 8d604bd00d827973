package de.seldelia.util.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A CAN module's firmware image in Intel HEX (CanFirmwareUpdate reads /tmp/firmware.hex): the data bytes of all
 * records in file order; the end-of-file record adds none.
 */
public class IntelHEXFormatTest {

    @Test
    public void dataOfAllRecordsInFileOrder() throws Exception {
        File hex = File.createTempFile("firmware", ".hex");
        try {
            FileUtils.writeStringToFile(hex, ":0400000001020A0BE2\n"
                    + ":03000400FF8000FA\n"
                    + ":00000001FF\n", "US-ASCII");

            assertArrayEquals(new byte[] { 0x01, 0x02, 0x0A, 0x0B, (byte) 0xFF, (byte) 0x80, 0x00 },
                    IntelHEXFormat.getBytes(hex));
        } finally {
            hex.delete();
        }
    }

    @Test
    public void extendedAddressRecordsAddNoData() throws Exception {
        File hex = File.createTempFile("firmware", ".hex");
        try {
            FileUtils.writeStringToFile(hex, ":020000040001F9\n"
                    + ":0400000001020A0BE2\n"
                    + ":00000001FF\n", "US-ASCII");

            assertArrayEquals(new byte[] { 0x01, 0x02, 0x0A, 0x0B }, IntelHEXFormat.getBytes(hex));
        } finally {
            hex.delete();
        }
    }
}
