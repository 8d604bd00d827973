package de.seldelia.infoman.io;

import java.io.IOException;
import java.util.Properties;

public interface InfomanEnvInformation extends InfomanPlattformService {

	public String getParentProcessId();

	public String getProcessId();

	public String getOSVersion() throws IOException;

	public Properties getEnv() throws IOException;

	/**
	 * Recieves the RuntimeInformation of the platform
	 *
	 * @return RuntimeInformation
	 * @throws IOException if an error occurs
	 */
	public RuntimeInformation getRuntimeInformation() throws IOException;

	public Properties getCPUinfo() throws IOException;

	public Uptime getUptime() throws IOException;

	/**
	 * The CPU load calculated since system start
	 *
     * @return the CPU load calculated since system start
     */
	public int getCPULoadSinceSystemStart();

	/**
	 *
	 * @param interval interval to calculate cpu load
	 * @return cpu load of the specified interval
	 */
	public int getCPULoad(int interval);

	/**
	 *
	 * @return cpu load
	 */
	public int getCPULoad();

}
