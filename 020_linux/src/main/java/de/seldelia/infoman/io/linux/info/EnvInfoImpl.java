/*
 * Reports Linux system information. CPU load comes from sampling the /proc/stat counters twice
 * around a sleep, CPU details from /proc/cpuinfo, uptime and load averages from KernelUtil,
 * process ids from native methods, and NIC data from running ifconfig through ExecService. Both
 * /proc files are read through the KernelStreamFactory passed to the constructor. The static block
 * loads the native libraries only on the target platform, and execService is set only there too.
 */
package de.seldelia.infoman.io.linux.info;

import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.RuntimeInformation;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.Uptime;
import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.kernel.DefaultKernelStreamFactory;
import de.seldelia.infoman.io.linux.kernel.KernelData;
import de.seldelia.infoman.io.linux.kernel.KernelStreamFactory;
import de.seldelia.infoman.io.linux.kernel.KernelUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnvInfoImpl implements InfomanEnvInformation, Singleton {

	private static final Log log = LogFactory.getLog(EnvInfoImpl.class);

	private static final String CPU_INFO = "/proc/cpuinfo";

	private static final String STAT_FILE = "/proc/stat";

	private static final int DEFAULT_CPU_LOAD_MEASUREMENT_TIME = 1000;

	static {
		// Without these libraries, calls to the native getPid and getPPid throw
		// UnsatisfiedLinkError.
		if (NativeInitUtil.isTargetPlatform()) {
			NativeInitUtil.loadLibraries();
		} else {
			log.warn("native libraries not loaded");
		}
	}

	/**
	 * Null off the target platform; getNICParameters dereferences it.
	 */
	private ExecService execService;

	/**
	 * Supplies the /proc/cpuinfo and /proc/stat streams; the protected constructor accepts a
	 * different factory.
	 */
	private final KernelStreamFactory inputStreamFactory;

	public EnvInfoImpl() throws Exception {
		this(DefaultKernelStreamFactory.getInstance()); 
	}

	protected EnvInfoImpl(KernelStreamFactory inputStreamFactory) throws Exception {
		super();

		if (PlatformUtil.isTargetPlatform()) {
			this.execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
					"infoman.service.exec");
		}
		this.inputStreamFactory = inputStreamFactory;
	}

	/**
	 * @see de.seldelia.infoman.io.InfomanEnvInformation#getCPULoad()
	 */
	public int getCPULoad() {
		return getCPULoad(DEFAULT_CPU_LOAD_MEASUREMENT_TIME);
	}

	/**
	 * returns the average CPU load in percentage for a measurement time of interval milliseconds
	 * 
	 * @param interval - the measurement time between two measurements in milliseconds
	 */
	public int getCPULoad(int interval) {
		log.trace("getCPULoad(interval)");
		try {
			CPULoadParameters parameters = getCPULoadParameters();
			try {
				// An interrupt is swallowed, so the window can end early; the diff then covers
				// whatever time actually elapsed.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
			}

			return getCPULoad(parameters, getCPULoadParameters());
		} catch (Exception ex) {
			log.error("getCPULoadAverage() runs into exception", ex);
			return 0;
		}
	}

	/**
	 * Get the average CPU load in percentage since system start
	 */
	public int getCPULoadSinceSystemStart() {
		log.trace("getCPULoadSinceSystemStart()");
		int cpuLoad = 0;

		try {
			CPULoadParameters parameters = getCPULoadParameters();
			// The counters are cumulative since boot, so one sample without a diff gives the
			// average since start.
			cpuLoad = parameters.getCPULoad();
		} catch (java.io.IOException ex) {
			log.error("can't get CPU load", ex);
		}
		log.trace("getCPULoad() done");
		return cpuLoad;
	}

	public Properties getCPUinfo() throws java.io.IOException {
		String cpuInfo = IOUtils.toString(inputStreamFactory.getKernelInputStream(CPU_INFO));
		return parseCPUinfo(cpuInfo);
	}

	public Properties getEnv() throws java.io.IOException {
		Properties properties = new Properties();
		try {
			File file = new File("/etc/release-notes.txt");
			if (file.exists()) {
				// The first line of the file is taken as the version; the whole file is then read
				// again for "rootfs".
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					properties.put("rootfs.version", reader.readLine());
				} finally {
					reader.close();
				}
				properties.put("rootfs", FileUtils.readFileToString(file));
			}
		} catch (java.io.IOException ex) {
			log.error("can't get rootfs version", ex);
		}
		// If mika.build.time is not set, System.getProperty returns null and the text "null" is
		// appended.
		properties.put("javavm.version", System.getProperty("java.vm.name") + " "
				+ System.getProperty("mika.build.time"));

		// create map of java parameter like: java.home -> j2re1.4.2_02
		StringBuffer buffer = new StringBuffer();
		for (Enumeration en = System.getProperties().propertyNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			// Each system property becomes one "key=value" line.
			buffer.append(key).append('=').append(System.getProperty(key)).append('\n');
		}
		properties.put("javavm", buffer.toString());

		return properties;
	}

	public String getOSVersion() throws java.io.IOException {
		return new KernelUtil().getKernelDataInfo().getVersion();
	}

	public String getParentProcessId() {
		return Integer.toString(getPPid());
	}

	public String getProcessId() {
		return Integer.toString(getPid());
	}

	public RuntimeInformation getRuntimeInformation() throws java.io.IOException {
		CPULoadParameters cpuLoad1 = getCPULoadParameters();
		// The start time is taken after the first sample, so reading the uptime counts toward the
		// one-second window.
		long time = System.currentTimeMillis();

		RuntimeInformation runtimeInfo = new RuntimeInformation();

		Uptime uptime = getUptime();
		runtimeInfo.setUptime(uptime.getUptimeStr());
		
		runtimeInfo.setLoadAverage(new int[] { uptime.getLoadAVGLastMinute(),
				uptime.getLoadAVGFiveMinutes(), uptime.getLoadAVGFifteenMinutes() });

		// set cpu load since system start
		runtimeInfo.setCpuLoad(cpuLoad1.getCPULoad());

		// sleep until 1000 ms elapsed
		time = DEFAULT_CPU_LOAD_MEASUREMENT_TIME - (System.currentTimeMillis() - time);
		// The sleep covers whatever remains of 1000 ms. For example, 150 ms spent reading uptime
		// leaves 850 ms to sleep; a negative remainder means no sleep.
		sleepIfNecessary(time);

		// set cpu load since last second
		CPULoadParameters cpuLoad2 = getCPULoadParameters();
		// The diff against cpuLoad1 gives the load over roughly the last second.
		runtimeInfo.setCpuLoadLastSecond(getCPULoad(cpuLoad1, cpuLoad2));

		if (log.isTraceEnabled()) {
			log.trace("sleepTime:" + time);
		}

		return runtimeInfo;
	}

	public Uptime getUptime() throws java.io.IOException {
		KernelUtil kernelUtil = new KernelUtil();
		KernelData kernelData = kernelUtil.getKernelDataInfo();

		Uptime result = new Uptime();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Double uptime = new Double(kernelData.getUpTime());
		// Splits the whole seconds: 3725.4 s becomes 3725, giving sec 5, min 2 and hour 1. Hours
		// are taken modulo 60.
		int sec = uptime.intValue()%60; 
		int min = uptime.intValue()/60%60;
		int hour = uptime.intValue()/3600%60; 
		// The string starts with the current wall-clock time in HH:mm:ss.
		result.setUptimeStr(formatter.format(new Date()) + " up " + hour + ":" + min + ":" + sec
				+ " , load average: " + kernelData.getCpuLoadOneMinute() + ", "
				+ kernelData.getCpuLoadFiveMinute() + ", " + kernelData.getCpuLoadTenMinute());
		// The narrowing cast from double saturates, so uptimes above Integer.MAX_VALUE ms (about
		// 24.8 days) become Integer.MAX_VALUE.
		result.setUptimeMS((int) (kernelData.getUpTime()*1000));

		// Load averages are scaled by 100 and truncated, so 1.5 becomes 150.
		result.setLoadAVGLastMinute((int) (kernelData.getCpuLoadOneMinute()*100));
		result.setLoadAVGFiveMinutes((int) (kernelData.getCpuLoadFiveMinute()*100));
		result.setLoadAVGFifteenMinutes((int)(kernelData.getCpuLoadTenMinute()*100));

		return result;
	}

	public void initService(Properties properties) {

	}

	protected Properties getNICParameters(String device) throws java.io.IOException {
		log.trace("getNICParameters()");
		// ifconfig is run for the given device, and its standard output is parsed.
		ExecService.Response response = execService
				.executeResponse(new String[] { "ifconfig", device });

		return parseNICParameters(response.getStd());
	}

	protected native int getPPid();

	protected native int getPid();

	/**
	 * @return Returns the parsed CPU info as Properties.
	 */
	protected Properties parseCPUinfo(String cpuInfoStr) {
		StringTokenizer cpuInfo = new StringTokenizer(cpuInfoStr, "\n");
		Properties properties = new Properties();

		String pair = null, key, value;
		int index;
		while (cpuInfo.hasMoreTokens()) {
			pair = cpuInfo.nextToken();
			index = pair.indexOf(":");
			if (index < 0) {
				continue;
			}
			key = pair.substring(0, index).trim();
			// Skips the colon and one space. Math.min keeps the index in range when a line ends at
			// the colon. Example: "model name\t: ARM" gives key "model name" and value "ARM".
			// Repeated keys, such as one per CPU, keep the last value.
			value = pair.substring(Math.min(index + 2, pair.length()));
			properties.put(key, value);
		}
		return properties;
	}

	protected Properties parseNICParameters(String response) {
		Properties properties = new Properties();
		
		String name;
		StringTokenizer tokenizer = new StringTokenizer(response);
		// The first whitespace token is the device name; an empty response throws
		// NoSuchElementException.
		properties.setProperty("device", tokenizer.nextToken());
		while (tokenizer.hasMoreTokens()) {
			name = tokenizer.nextToken();
			if (name.equals("HWaddr")) {
				// The token after "HWaddr" is the hardware address; if "HWaddr" is the last token,
				// nextToken throws.
				properties.setProperty("HWaddr", tokenizer.nextToken());
			}
		}
		return properties;
	}

	protected void sleepIfNecessary(long time) {
		if (time > 0) {
			// Caps any sleep at 1000 ms.
			if (time > DEFAULT_CPU_LOAD_MEASUREMENT_TIME) {
				time = DEFAULT_CPU_LOAD_MEASUREMENT_TIME;
			}
			try {
				Thread.sleep(time);
			} catch (InterruptedException ex) {
			}
		}
	}

	int getCPULoad(CPULoadParameters firstMeasurement, CPULoadParameters secondMeasurement) {
		// Same computation as the static CPULoadParameters.getCPULoad, with the arguments in the
		// order earlier, later.
		return secondMeasurement.diff(firstMeasurement).getCPULoad();
	}

	CPULoadParameters getCPULoadParameters() throws java.io.IOException {

		CPULoadParameters parameters = new CPULoadParameters();

		try {
			String fileAsString = IOUtils.toString(inputStreamFactory.getKernelInputStream(STAT_FILE));
			StringTokenizer loadSt = new StringTokenizer(fileAsString);
			int tokenNumber = 0;
			String loadParameter;
			// Reads only the first five tokens, "cpu user nice system idle". Token 0 is the label
			// and is skipped, tokens 1 to 4 are mapped, and the further columns are ignored.
			while (loadSt.hasMoreTokens() && tokenNumber < 5) {
				loadParameter = loadSt.nextToken();
				if (tokenNumber > 0) {
					// A non-numeric token throws NumberFormatException, which is not caught here.
					long value = Long.parseLong(loadParameter);

					switch (tokenNumber) {
					case 0:
						break;

					case 1:
						parameters.user = value;
						break;

					case 2:
						parameters.nice = value;
						break;

					case 3:
						parameters.system = value;
						break;

					case 4:
						parameters.idle = value;
						break;

					default:
						log.error("getParsedLoadParameters() unkown");
						break;
					}
				}
				tokenNumber++;
			}
		} catch (java.io.IOException ex) {
			// On an IOException the all-zero parameters are returned, and getCPULoad maps them to
			// 0.
			if (log.isErrorEnabled()) {
				log.error("File '" + STAT_FILE + "' doesn't exists! ", ex);
			}
		}

		return parameters;
	}
}
