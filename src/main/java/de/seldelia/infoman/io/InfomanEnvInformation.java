package de.seldelia.infoman.io;

import java.io.IOException;
import java.util.Properties;

/** Interface for environment information
 *
 */
public interface InfomanEnvInformation extends InfomanPlattformService {
	/**
	 * @return overall cpu load
	 */
	public int getCPULoad();
	/**
	 * @param cpunumber cpu number which is used to determine its load
	 * @return load of cpu specified by integer value
	 */
	public int getCPULoad(int cpunumber);
	/**  environment information about cpu
	 * @return wrapping object  for cpu information
	 * @throws IOException
	 */
	public Properties getCPUinfo () throws IOException;
	
	/** Environmental information about platform
	 * @return environment information
	 * @throws IOException
	 */
	public Properties getEnv () throws IOException;
	/**
	 * @return hardware information
	 * @throws IOException platform specific exception
	 */ 
	public Properties getHardware () throws IOException;
	/**
	 * @return  OS Version Info as String
	 * @throws IOException platform specific OS Version information
	 */
	public String getOSVersion () throws IOException;

	/**
	 * @return process number als String
	 */
	public String getProcessId();
	/**
	 * @return informations about jre
	 * @throws IOException
	 */
	public RuntimeInformation getRuntimeInformation () throws IOException;

	public Uptime getUptime () throws IOException;
	
	public String getParentProcessId();
}
