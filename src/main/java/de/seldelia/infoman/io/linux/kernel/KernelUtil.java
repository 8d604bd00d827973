package de.seldelia.infoman.io.linux.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * Parsing data from the /proc/loadavg and /proc/uptime.
 * <p>
 * 
 */
public class KernelUtil {
	private KernelStreamFactory streamFactory;

	/**
	 * Default constructor.
	 */
	public KernelUtil() {
		this(DefaultKernelStreamFactory.getInstance());
	}

	/**
	 * Constructor.
	 * 
	 * @param inputStreamFactory
	 *            the factory for getting data from proc
	 */
	public KernelUtil(KernelStreamFactory inputStreamFactory) {
		streamFactory = inputStreamFactory;
	}

	/**
	 * Getter for information from /proc/uptime and /proc/loadavg.
	 * 
	 * @return Information from /proc/uptime and /proc/loadavg
	 * @throws IOException
	 *             if error is occurred while reading from /proc/uptime and
	 *             /proc/loadavg
	 */
	public KernelData getKernelDataInfo() throws IOException {
		// The first line has the form "0.20 0.18 0.12 1/80 11206": three load averages,
		// running/total processes, and the last PID.
		List lines = readKernelLines(streamFactory, "/proc/loadavg");

		String[] line = StringUtils.split((String) lines.get(0));
		KernelData resultData = new KernelData();
		resultData.setCpuLoadOneMinute(Double.parseDouble(line[0]));
		resultData.setCpuLoadFiveMinute(Double.parseDouble(line[1]));
		resultData.setCpuLoadTenMinute(Double.parseDouble(line[2]));

		String tmp = line[3];
		// "1/80" gives 1 and 80. Without a '/', indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		resultData.setProcessCount(Integer.parseInt(tmp.substring(0, tmp
				.indexOf("/"))));
		resultData.setCompletProcessCount(Integer.parseInt(tmp.substring(tmp
				.indexOf("/") + 1, tmp.length())));

		resultData.setLastPid(Integer.parseInt(line[4]));

		// The first line holds uptime and idle time in seconds.
		lines = readKernelLines(streamFactory, "/proc/uptime");

		line = StringUtils.split((String) lines.get(0));
		resultData.setUpTime(Double.parseDouble(line[0]));
		resultData.setIdleTime(Double.parseDouble(line[1]));

		tmp = (String) readKernelLines(streamFactory, "/proc/version").get(0);
		// Keeps the text before the first '(' and the text from two characters after the last ')'.
		// For example, "Linux version X (a@b) (gcc Y) #1 SMP" becomes "Linux version X #1 SMP".
		resultData.setVersion(tmp.substring(0, tmp.indexOf("("))
				+ tmp.substring(tmp.lastIndexOf(")") + 2, tmp.length()));
		return resultData;
	}

	/**
	 * Reads the lines of a kernel file and closes its stream.
	 */
	static List readKernelLines(KernelStreamFactory streamFactory, String path) throws IOException {
		InputStream in = streamFactory.getKernelInputStream(path);
		try {
			// The stream is closed even when reading fails, and close errors are ignored.
			return IOUtils.readLines(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
