package de.seldelia.infoman.io.lcd.m100.demo;

/**
 * 
 * Create the correct SerialSetup object for the running VM.
 */
public final class SerialSetupFactory
{
	public static SerialSetup createSerialSetup()
	{
		if (System.getProperty("java.vm.name").equals("Mika"))
		{
			return new MikaSerialSetup();
		}
		else
		{
			return new RXTXSerialSetup();
		}
	}
}
