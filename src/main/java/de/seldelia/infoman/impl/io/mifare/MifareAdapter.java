package de.seldelia.infoman.impl.io.mifare;

import de.seldelia.infoman.io.mifare.Mifare;

import java.util.Properties;

/**
 * Interface for communication between different Mifare-adapters and {@link InfomanMain}
 *
 */
public interface MifareAdapter {
	
	/**
	 * Gets a {@link Mifare} instance
	 * @return an instance of {@link Mifare}
	 */
	public Mifare getMifare();
	
	/**
	 * Initialize the instance of this interface
	 * @param properties instance
	 * @throws Exception if errors occurs
	 */
	public void init(Properties properties) throws Exception;
	
	/**
	 * Checks if Standby is supported.
	 * @return 'true' if Standby is supported. Otherwise 'false'.
	 */
	public boolean isStandbySupported();
	
	/**
	 * Reinitialize the instance of this interface
	 * @throws Exception if errors occurs
	 */
	public void reinit() throws Exception;
	
	/**
	 * Reinitialize the instance of this interface. <br />
	 * @param scanmanMessage 'true' if a scanmanMessage should bes sent
	 * @throws Exception if errors occurs
	 */
	public void reinit(boolean scanmanMessage) throws Exception;
	
	/**
	 * Starts this interface if it wasn't already started
	 */
	public void start();
	
	/**
	 * Stops this interface. 
	 */
	public void stop();

}
