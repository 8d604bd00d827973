package de.seldelia.infoman.io.can.format;

import de.seldelia.infoman.io.can.BlackboardFormatter;

/**
 * 
 * Some devices use CAN Messages containing an integer, where Boolean is requested.
 * This class maps the can value to a boolean value.
 * 
 */
public class IntegerToBoolean implements BlackboardFormatter
{
	private int expected;
	
	public void setParam(String param)
	{
		this.expected = Integer.parseInt(param);
	}
	
	public int getExpected()
	{
		return expected;
	}

	public Object formatBlackboardValue(byte[] data)
	{
		if (data.length > 4)
			throw new IllegalArgumentException("Can't handle values with more then 4 bytes");

		long current = 0;
		int shift = 0;
		for (int i = 0; i < data.length; i++)
		{
			current |= (data[i] & 0xFF) << (shift * 8);
			shift++;
		}
		
		if (this.expected == current)
			return Boolean.TRUE;

		return Boolean.FALSE;
	}
}
