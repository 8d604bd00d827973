package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PacketFormat Type 3 for WhereNet 24730 tag.
 *
 */

public class Wherenet24730Type3 implements Wherenet24730PacketFormat { 
    private static final Log log = LogFactory.getLog(Wherenet24730Type3.class);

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
			/*
			Packet layout:
			byte 0		opcode
			byte 1-2	tag number from the last two octets of the MAC address
			byte 3		quality (0x2F trusted, 0x20 otherwise)
			byte 4-6	fractional part of the longitude in millionths, least significant byte in byte 6
			byte 7-9	fractional part of the latitude in millionths, least significant byte in byte 9
			byte 10		fixed value 0xAA
			*/        
		RMC rmc = (RMC)currPos.getGeoEvent().getNMEARecord("RMC");
		// milliseconds per degree
		long hintA = 3600000L;
		long valLatDD = rmc.getLatitude().getRadMilliseconds();
		long valLongDDD = rmc.getLongitude().getRadMilliseconds();
		long latDD = valLatDD / hintA;
		long longDDD = valLongDDD / hintA;
		float fLatDD = (valLatDD - latDD * 60f * 60f * 1000f) / 60f / 60f * 1000f;
		float fLongDDD = (valLongDDD - longDDD * 60f * 60f * 1000f) / 60f / 60f * 1000f;
		long nLatDD = (long) (fLatDD);
		long nLongDDD = (long) (fLongDDD);
		    
		boolean quality = rmc.isTrusted();
		String macId = "00:50:C2:83:F7:DA";
		String vmName = System.getProperty("java.vm.name");
		if (vmName.equals("Wonka")||vmName.equals("Mika")) {
			InfomanEnvInformation infomanEnv = (InfomanEnvInformation) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
	        macId = infomanEnv.getHardware().getProperty("MAC");
		} 		
			
		tagRecord[10] |= 0xAA;
		tagRecord[9] |= (byte)nLatDD;
		tagRecord[8] |= (byte)(nLatDD >> 8);
		tagRecord[7] |= (byte)(nLatDD >> 16);
		    
		tagRecord[6] |= (byte)nLongDDD;
		tagRecord[5] |= (byte)(nLongDDD >> 8);
		tagRecord[4] |= (byte)(nLongDDD >> 16);       		
			
   
		// Get Quality
		if (quality) {
			tagRecord[3] = (byte)(0x0F + 0x20); //quality = 1.0 (0x0F) + 0x20
		} else {
			tagRecord[3] = (byte)(0x00 + 0x20); //quality = 0.0 + 0x20
		}
		// the next two bytes are built from the last two octets of the MAC address.
		byte[] macIdByte = macId.getBytes();
		// convert the hex digit characters to their values (e.g.: '9' should be 9 not 57)
		for (int i = 12; i < 17; i++) {
			if (i != 14){
				if (macIdByte[i] > 57) { //57 is '9' 
					macIdByte[i] = (byte) (macIdByte[i] - 55);
				} else {
					macIdByte[i] = (byte) (macIdByte[i] - 48);
				}
			}
		}
		tagRecord[2] |= (byte)((macIdByte[15] << 4)| (macIdByte[16]));
		tagRecord[1] = (byte)((macIdByte[12] << 4) | (macIdByte[13]));
	
		return tagRecord;
		} catch (Exception ex) {
			log.error("buildGPSPacket() runs into",ex);
			return tagRecord;
		}
	}
}
