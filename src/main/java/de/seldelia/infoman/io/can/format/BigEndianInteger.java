package de.seldelia.infoman.io.can.format;

import de.seldelia.infoman.io.can.BlackboardFormatter;
import de.seldelia.util.io.ByteUtils;

/**
 * Makes a BigEndian interpreted byte[] into an integer.
 * 
 */
public class BigEndianInteger implements BlackboardFormatter
{
	public void setParam(String param)
	{
	}

	public Object formatBlackboardValue(byte[] data)
	{
		if (data.length > 4)
			throw new IllegalArgumentException("Can't handle values with more then 4 bytes");
		// convert byte to int
		int result = ByteUtils.convertByte2int(data, 0, data.length, 0);
		return new Integer(result);
	}
}
