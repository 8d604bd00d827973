package de.seldelia.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class IntelHEXFormat {
    protected IntelHEXFormat() {
    }

    public static byte[] getBytes(File intelHexFormatFile) throws IOException {
        // Every line, blank ones included, must hold at least nine characters or substring throws.
        List firmwareLines = FileUtils.readLines(intelHexFormatFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (Iterator ir = firmwareLines.iterator(); ir.hasNext();) {
            String line = (String) ir.next();
            // byte count follows the ':' start code
            int dataLength = Integer.parseInt(line.substring(1, 1 + 2), 16);
            // record type follows byte count and address; only data records carry image bytes
            int recordType = Integer.parseInt(line.substring(1 + 6, 1 + 8), 16);
            // Address fields are never read, so data records are concatenated in file order
            // whatever addresses they name.
            if (recordType != 0) {
                continue;
            }

            // data starts after start code, byte count, address and record type
            for (int k = 0; k < (dataLength * 2); k = k + 2) {
                // Each data byte is two hex characters. A record with byte count 02 and data ABCD
                // writes 0xAB then 0xCD, and the trailing checksum is not read.
                out.write(Integer.parseInt(line.substring(1 + 8 + k,
                        (1 + 8 + k) + 2), 16));
            }
        }

        return out.toByteArray();
    }
}
