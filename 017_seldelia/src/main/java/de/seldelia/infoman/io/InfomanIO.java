package de.seldelia.infoman.io;

import java.io.IOException;
import java.util.Map;

/** interface fuer getrennte IO Implementierung,
 * z.B. per CAN Bus oder SPI Bus.
 * 
 * Fuer Kommunikation mit einem IO board (entkoppelt von scada)
 *
 */
public interface InfomanIO extends InfomanPlattformService {

	//**************************
	//* listener administration
	//**************************
	
	public void addInfomanIOListener (InfomanIOListener l);
	public void removeInfomanIOListener (InfomanIOListener l);
	public void beginEventListening();

	//**************************
	//* IO specific methods:
	//**************************
	
	/**
	 * Ein paar "Testhilfen", s. u.
	 * 
	 * 1) erzeuge ein rohes Test-event, d.h. die Adresse muss schon konfiguriert sein.
	 * 
	 * @param digitalOutputAddress zu triggernder Digital-Input
	 * @throws IOException 
	 */
	public void triggeDigitalInput(int digitalOutputAddress) throws IOException;
	
	public void setDigitalOutput(int adress, boolean value) throws IOException;
	
	
	//**************************
	//* Konfigwerte fuer "Virtuelle" IOs 
	//* (z.B. Frequenzen fuer LEDs)
	//**************************
	
	public void setLED(int address, boolean l) throws IOException;
	public void setLEDBlink(int adresse) throws IOException;
	public void setLEDBlink(int adresse, long interval) throws IOException;
	
	
	/**
	 * @return version information from plattform
	 * @throws IOException 
	 */
	public String getVersion() throws IOException;
	public void configAnalogInput(int address, Map parameters)throws IOException ;
	/** configures a HW counter input
	 * @param configuration HW counter configuration
	 * @throws IOException if something goes wrong when communicating with extension
	 */
	public void configCounterInput(CounterConfiguration configuration)throws IOException; 

	public void configDigitalInput(DigitalInputConfiguration configuration)throws IOException ;
	
	public void configDigitalOutput(DigitalOutputConfiguration configuration)throws IOException ;
	
	/**
	 * @param address Adresse des Temperatureingangs
	 * @param parameters sonstiges
	 * @throws IOException 
	 */
	public void configTemperatureInput(int address, Map parameters)throws IOException; 	


	public double calculateVoltageOfAnalogInput(int analogAddress, int value);
	//****************************************
	//* Polling Interface
	//****************************************
	
	/**
	 * @param channel Kanalnummer
	 * @return Rohwert des ADC
	 * @throws IOException 
	 */
	public int getAnalogInput( int channel) throws IOException;
	public double getAnalogInputVoltage(int channel) throws IOException;
	public CounterConfiguration getCounterConfiguration(int channel) throws IOException;
	public int getCounterInput(int channel) throws IOException;
	
	/**
	 * 
	 * @param channel Kanalnummer
	 * @return ein/aus
	 * @throws IOException 
	 */
	public boolean getDigitalInput(int channel) throws IOException;
	public DigitalInputConfiguration getDigitalInputConfiguration(int channel) throws IOException;	
	/* digitale Ausgaenge
	 * 
	 * @param channel Kanalnummer
	 * @return ein/aus 
	 * @throws IOException
	 */
	public boolean getDigitalOutput(int channel) throws IOException;
	public DigitalOutputConfiguration getDigitalOutputConfiguration(int channel)throws IOException ;
	
	public IOStatus getStatus() throws IOException ;
	public float getTemperature(int channel) throws IOException;
}
