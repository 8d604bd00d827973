/*
 * Reads a byte array of at most four bytes as a little-endian unsigned integer and returns it
 * divided by 10 as a Double.
 */
package de.seldelia.infoman.io.can.linde;

import de.seldelia.infoman.io.can.BlackboardFormatter;

/**
 * Converts int to double with devide by 10
 * ((int)data)/10.00
 * 
 */
public class DevideBy10 implements BlackboardFormatter
{
	public void setParam(String param)
	{
	}

	public Object formatBlackboardValue(byte[] data)
	{
		if (data.length > 4)
			throw new IllegalArgumentException("Can't handle values with more then 4 bytes");
		
		  int shift=0; 
		  long result=0;
		  for (int i=0; i<data.length; i++)
		  {
		        // Byte i fills bits 8*i upward, so {0x2C, 0x01} gives 300, returned as 30.0.
		        result |= (int)(data[i]&0xFF) << (8*shift);
		        shift++;
		  }
		  
		return new Double((double)result/10.00);
	}
}
