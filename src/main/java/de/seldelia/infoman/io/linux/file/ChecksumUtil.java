/*
 * Computes a file's MD5 or SHA-1 checksum by running the matching "md5sum" or "sha1sum" command
 * through the shared exec service and keeping the first word of its output. getChecksum resolves
 * the command name via getChecksumType, and every failure is logged and reaches the caller as an
 * IOException.
 */
package de.seldelia.infoman.io.linux.file;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChecksumUtil {
	private static final Log log = LogFactory.getLog(ChecksumUtil.class);

	public static String getChecksum(String file, String type)
			throws java.io.IOException {
		try {
			ExecService exec = (ExecService) InfomanIOUtil.getSharedInstance()
					.getServiceImpl("infoman.service.exec");
			ExecService.Response response = exec.executeResponse(new String[] {
					getChecksumType(type) + "sum", file });
			if (response.getExitCode() != 0) {
				throw new java.io.IOException("can't calculate checksum: "
						+ response.getErr());
			}
			// The digest is the first whitespace-separated token, ahead of the file name.
			return new StringTokenizer(response.getStd()).nextToken();
		} catch (java.io.IOException ex) {
			log.error("getChecksum() runs into", ex);
			throw ex;
		} catch (Exception ex) {
			log.error("getChecksum() runs into", ex);
			// Wraps other exceptions, such as the IllegalArgumentException for an unknown type.
			throw new java.io.IOException(ex.getMessage());
		}
	}

	protected static String getChecksumType(String checksumAlias) {
		// Matching ignores case, so "MD5" and "Sha-1" are both accepted.
		String alias = checksumAlias.toLowerCase();
		if (alias.equals("sha-1")) {
			alias = "sha1";
		}
		if (alias.equals("md5") || alias.equals("sha1")) {
			return alias;
		}
		throw new IllegalArgumentException("unkown checksum type: " + checksumAlias);
	}
}
