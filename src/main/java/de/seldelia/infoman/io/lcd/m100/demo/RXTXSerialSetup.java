package de.seldelia.infoman.io.lcd.m100.demo;

import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

/**
 * 
 * Configure the serial interface using the RXTX Library.
 * Used to run the demo in standard VMs.
 */
public class RXTXSerialSetup implements SerialSetup
{
	private SerialPort serialPort;
	
	/**
	 * @see de.seldelia.infoman.io.lcd.m100.demo.SerialSetup#close()
	 */
	public void close()
	{
		serialPort.close();
	}

	/**
	 * @throws Exception
	 * @see de.seldelia.infoman.io.lcd.m100.demo.SerialSetup#init(de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol)
	 */
	public void init(M100SerialProtocol m100) throws Exception
	{
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier("/dev/ttyUSB0");
		serialPort = (SerialPort)portId.open("M100", 5000);
		
		serialPort.setSerialPortParams(115200, 8, 1, SerialPort.PARITY_NONE);
		serialPort.	setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		
		m100.setInputStream(serialPort.getInputStream());
		m100.setOutputStream(serialPort.getOutputStream());
	}

}
