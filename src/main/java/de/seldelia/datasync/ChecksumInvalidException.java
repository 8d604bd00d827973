/*
 * Reports a checksum mismatch as an IOException whose message names the file and both checksums.
 */
package de.seldelia.datasync;

import java.io.File;
import java.io.IOException;

public class ChecksumInvalidException extends IOException {

	public ChecksumInvalidException(File file, String expectedChecksum, String calculatedChecksum) {
		super(file.toString() + " expected:" + expectedChecksum + " calculated:" + calculatedChecksum);
	}
}
