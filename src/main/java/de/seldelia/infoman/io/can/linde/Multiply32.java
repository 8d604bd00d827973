/*
 * Reads a byte array of at most four bytes as a little-endian int and returns it multiplied by 32
 * as an Integer.
 */
package de.seldelia.infoman.io.can.linde;

import de.seldelia.infoman.io.can.BlackboardFormatter;

/**
 * Converts int to int multiplied by 32
 * (int)data*32
 * 
 */
public class Multiply32 implements BlackboardFormatter
{
	public void setParam(String param)
	{
	}

	public Object formatBlackboardValue(byte[] data)
	{
		if (data.length > 4)
			throw new IllegalArgumentException("Can't handle values with more then 4 bytes");
		
		  int shift=0; 
		  int result=0;
		  for (int i=0; i<data.length; i++)
		  {
		        // Masking with 0xFF keeps each byte unsigned, so {0x02, 0x00} gives 2, returned as
		        // 64.
		        result |= (data[i]&0xFF) << (8*shift);
		        shift++;
		  }
		  
		return new Integer(result * 32);
	}
}
