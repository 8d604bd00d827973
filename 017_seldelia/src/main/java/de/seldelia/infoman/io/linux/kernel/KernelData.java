package de.seldelia.infoman.io.linux.kernel;

/**
 * 
 * Holds information from the /proc/uptime and /proc/loadavg.
 * <p>
 * 
 */
public class KernelData {
	private int completProcessCount;
	private double cpuLoadFiveMinute;
	private double cpuLoadOneMinute;
	private double cpuLoadTenMinute;
	private double idleTime;
	private int lastPid;
	private int processCount;
	private double upTime;
	private String version;

	/**
	 * Default constructor.
	 */
	public KernelData() {
	}

	/**
	 * The number of all processes.
	 * 
	 * @return the number of all processes
	 */
	public int getCompletProcessCount() {
		return completProcessCount;
	}

	/**
	 * CPU load average in past 5 minutes.
	 * 
	 * @return CPU load average in past 5 minutes
	 */
	public double getCpuLoadFiveMinute() {
		return cpuLoadFiveMinute;
	}

	/**
	 * CPU load average in past 1 minute.
	 * 
	 * @return CPU load average in past 1 minute
	 */
	public double getCpuLoadOneMinute() {
		return cpuLoadOneMinute;
	}

	/**
	 * CPU load average in past 10 minutes.
	 * 
	 * @return CPU load average in past 10 minutes
	 */
	public double getCpuLoadTenMinute() {
		return cpuLoadTenMinute;
	}

	/**
	 * Accumulated idle time of all processors (multiply with the number of
	 * processors for achieving real accumulated idle time).
	 * 
	 * @return accumulated idle time of all processors
	 */
	public double getIdleTime() {
		return idleTime;
	}

	/**
	 * The last running process ID.
	 * 
	 * @return the last running process ID
	 */
	public int getLastPid() {
		return lastPid;
	}

	/**
	 * The number of running processes.
	 * 
	 * @return the number of running processes
	 */
	public int getProcessCount() {
		return processCount;
	}

	/**
	 * Uptime of the system in seconds since the last boot.
	 * 
	 * @return uptime of the system in seconds since the last boot
	 */
	public double getUpTime() {
		return upTime;
	}

	/**
	 * Version of the system.
	 * 
	 * @return version of the system
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Setter for complete process count.
	 * 
	 * @param value
	 *            the complete process count
	 */
	public void setCompletProcessCount(int value) {
		this.completProcessCount = value;
	}

	/**
	 * Setter for CPU load in past 5 minutes.
	 * 
	 * @param value
	 *            CPU load in past 5 minutes
	 */
	public void setCpuLoadFiveMinute(double value) {
		this.cpuLoadFiveMinute = value;
	}

	/**
	 * Setter for CPU load in past one minute.
	 * 
	 * @param value
	 *            CPU load in past one minute
	 */
	public void setCpuLoadOneMinute(double value) {
		this.cpuLoadOneMinute = value;
	}

	/**
	 * Setter for CPU load in past 10 minutes.
	 * 
	 * @param value
	 *            CPU load in past 10 minutes
	 */
	public void setCpuLoadTenMinute(double value) {
		this.cpuLoadTenMinute = value;
	}

	/**
	 * Setter for accumulated idle time of all processors (multiply with the
	 * number of processors for achieving real accumulated idle time).
	 * 
	 * @param value
	 *            accumulated idle time of all processors
	 */
	public void setIdleTime(double value) {
		this.idleTime = value;
	}

	/**
	 * The last running process ID.
	 * 
	 * @param value
	 *            the last running process ID
	 */
	public void setLastPid(int value) {
		this.lastPid = value;
	}

	/**
	 * Setter for number of running processes.
	 * 
	 * @param value
	 *            number of running processes
	 */
	public void setProcessCount(int value) {
		this.processCount = value;
	}

	/**
	 * Setter for uptime of the system in seconds since the last boot.
	 * 
	 * @param value
	 *            uptime of the system in seconds since the last boot
	 */
	public void setUpTime(double value) {
		this.upTime = value;
	}

	/**
	 * Setter for version of the system.
	 * 
	 * @param value
	 *            version of the system
	 */
	public void setVersion(String value) {
		this.version = value;
	}
}
