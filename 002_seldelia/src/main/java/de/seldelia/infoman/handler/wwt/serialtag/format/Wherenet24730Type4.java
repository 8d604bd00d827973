package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;

/**
 * PacketFormat Type 4 for WhereNet 24730 tag.
 *
 */

public class Wherenet24730Type4 implements Wherenet24730PacketFormat {
    

	/**
	 * Creates the 11 byte WhereNet 24730 serial input tag GPS data packet.
	 * 
	 * @param currPos current position based on the collected GPS sensor data.
	 * @param opcode the opcode stored in the first byte (index 0) of the packet.
	 * @return the packet; if an error occurs, the packet with the bytes set so far.
	 */
	 public byte[] buildGPSPacket(CurrentPosition currPos, int opcode) {
		byte[] tagRecord = new byte[11];
		tagRecord[0] = (byte) opcode;	
		try {            
			RMC rmc = (RMC)currPos.getGeoEvent().getNMEARecord("RMC");
			GGA gga = (GGA) currPos.getGeoEvent().getNMEARecord("GGA");  
			// milliseconds per degree
			long hintA = 3600000L;
			long valLatDD = rmc.getLatitude().getRadMilliseconds();
			long valLongDDD = rmc.getLongitude().getRadMilliseconds(); 
			long latDD = Math.abs(valLatDD / hintA);
			long longDDD = Math.abs(valLongDDD / hintA);
			float fLatDD = (Math.abs(valLatDD) - latDD * 60f * 60f * 1000f) / 60f / 60f * 1000f;
			float fLongDDD = (Math.abs(valLongDDD) - longDDD * 60f * 60f * 1000f) / 60f / 60f * 1000f;
			long nLatDD = (long) (fLatDD);
			long nLongDDD = (long) (fLongDDD);
    		  	
			boolean quality = rmc.isTrusted();
	    		double height = gga.getAntennaAltitude();
	    		int heightInt = (int) ((height + 256) * 2);

			System.getProperty("java.vm.name");
			
			// height in half meters, offset by 256 meters
			tagRecord[10] |= (byte)heightInt;
			tagRecord[9] |= (byte)(heightInt >> 8);
			 
			 // fractional parts of latitude and longitude scaled to 20 bit.
			 long twentyBitConvertedFractLatitude = Math.abs((nLatDD * 1048575) / 999999);
			 long twentyBitConvertedFractLongitude = Math.abs((nLongDDD * 1048575) / 999999);
			
			tagRecord[8] |= (byte)twentyBitConvertedFractLatitude;
			tagRecord[7] |= (byte)(twentyBitConvertedFractLatitude >> (8));		
			tagRecord[6] |= (byte)(twentyBitConvertedFractLatitude >> (16));		
	    		 
			tagRecord[6] |= (byte)(twentyBitConvertedFractLongitude << (4));
			tagRecord[5] |= (byte)(twentyBitConvertedFractLongitude >> (4));
			tagRecord[4] |= (byte)(twentyBitConvertedFractLongitude >> (12));
	  
			if (quality) {
				tagRecord[3] = (byte)(0x0F + 0x30); //quality = 1.0 (0x0F) + 0x30
			} else {
				tagRecord[3] = (byte)(0x00 + 0x30); //quality = 0.0 + 0x30
			}
				// fixed tag number bytes
				tagRecord[2] = 0x34;
				tagRecord[1] = 0x12;
		
				return tagRecord;
			} catch (Exception ex) {
				ex.printStackTrace();
				return tagRecord;
			}
	}
}
