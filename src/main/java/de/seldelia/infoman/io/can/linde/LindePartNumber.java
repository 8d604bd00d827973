package de.seldelia.infoman.io.can.linde;

import de.seldelia.infoman.io.can.BlackboardFormatter;

/**
 * Formats a 4 byte part number as a dotted string.
 * @see de.seldelia.infoman.io.can.BlackboardFormatter
 */
public class LindePartNumber implements BlackboardFormatter
{
	public void setParam(String param)
	{
	}

	public Object formatBlackboardValue(byte[] data)
	{
		//first we need to assemble the value from the 4 bytes
		
		if (data.length != 4)
			throw new IllegalArgumentException("linde part number must have a length of 4");
		
		// Little-endian assembly. The top byte is widened to long before shifting, so values above
		// 0x7FFFFFFF stay positive.
		long value = data[0] & 0xff;
		value |= (data[1] & 0xff) << 8;
		value |= (data[2] & 0xff) << 16;
		value |= (long) (data[3] & 0xff) << 24;
		
		StringBuffer result = new StringBuffer(Long.toString(value));
	
		if (result.length() < 10)
		{
			//we need to shift the last numbers, as they are divided
			int padding = 10 - result.length();
			for (int i= 0; i < padding; i++)
				result.insert(0, ' ');
		}

		//now we have to insert the dots in the number
		result.insert(3, '.');
		// The largest value, 4294967295, has 10 digits, so padding is never negative. Example:
		// 4294967295 becomes 429.496.72.95.
		result.insert(7, '.');
		result.insert(10, '.');

		return result.toString();
	}
}
