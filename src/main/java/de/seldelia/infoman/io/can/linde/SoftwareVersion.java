package de.seldelia.infoman.io.can.linde;

import de.seldelia.infoman.io.can.BlackboardFormatter;

/**
 * Returns the software version as a major.minor string.
 * @see de.seldelia.infoman.io.can.BlackboardFormatter
 */
public class SoftwareVersion implements BlackboardFormatter
{
	public void setParam(String param)
	{
	}

	public Object formatBlackboardValue(byte[] data)
	{
		//first we need to assemble the value from the 2 bytes
		
		if (data.length != 2)
			throw new IllegalArgumentException("software version must have a length of 2");
		
		int value = data[0] & 0xff;
		value |= (data[1] & 0xff) << 8;
		
		StringBuffer result = new StringBuffer();

		result.append(Integer.toString(value/1000));
		result.append('.');
		result.append(value-((value/1000)*1000));
		
		return result.toString();
	}
}
