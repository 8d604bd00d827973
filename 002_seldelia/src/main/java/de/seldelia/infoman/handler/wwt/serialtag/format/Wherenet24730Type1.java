package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PacketFormat Type 1 for WhereNet 24730 tag.
 *
 */

public class Wherenet24730Type1 implements Wherenet24730PacketFormat {
    private static final Log log = LogFactory.getLog(Wherenet24730Type1.class);
   
    /**
     * Creates the 11 byte WhereNet 24730 serial input tag GPS data packet.
     * 
     * @param currPos current position based on the collected GPS sensor data.
     * @param opcode the opcode stored in the first byte (index 0) of the packet.
     * @return the packet; if an error occurs, the packet with the bytes set so far.
     */
    public byte[] buildGPSPacket(CurrentPosition currPos, int opcode) {
 
        // All bytes start at zero, so each |= below acts as plain assignment. The exception is
        // byte 7, which combines the top nibble of latitude with the bottom nibble of longitude.
        byte[] tagRecord = new byte[11];
        // Set before the try so that a packet returned after an error still carries the opcode.
        tagRecord[0] = (byte) opcode;
        try {
	    /*
	     * Packet layout:
	     * byte 0		opcode
	     * byte 1-2		tag number from the last two octets of the MAC address
	     * byte 3		quality (0x0F trusted, 0x00 otherwise)
	     * byte 7-10	latitude, least significant byte in byte 10
	     * byte 4-7		longitude shifted by four bits, least significant nibble
	     * 			in the upper half of byte 7
	     */
	        
		RMC rmc = (RMC)currPos.getGeoEvent().getNMEARecord("RMC");
	        int deviceDataLatitude = rmc.getLatitude().getRadMilliseconds();
		int deviceDataLongitude = rmc.getLongitude().getRadMilliseconds();
		boolean quality = rmc.isTrusted();
		// Default used on VMs other than Wonka and Mika. On those two the MAC comes from the
		// hardware information instead.
		String macId = "00:50:C2:83:F7:DA";
	        String vmName = System.getProperty("java.vm.name");
	        if (vmName.equals("Wonka")||vmName.equals("Mika")) {
	        	InfomanEnvInformation infomanEnv =
	        		(InfomanEnvInformation) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
		        macId = infomanEnv.getHardware().getProperty("MAC");
        	} 		
		// latitude into bytes 10 to 7, longitude into bytes 7 to 4
		tagRecord[10] |= (byte)deviceDataLatitude;
		tagRecord[9] |= (byte)(deviceDataLatitude >> 8);
		tagRecord[8] |= (byte)(deviceDataLatitude >> 16);
		tagRecord[7] |= (byte)((deviceDataLatitude >> 24) & 0x0F);
		tagRecord[7] |= (byte)(deviceDataLongitude << 4);
		tagRecord[6] |= (byte)(deviceDataLongitude >> 4);
		tagRecord[5] |= (byte)(deviceDataLongitude >> 12);
		tagRecord[4] |= (byte)(deviceDataLongitude >> 20);
		// Get Quality
		if (quality) {
		    tagRecord[3] = (byte)(0x0F); //quality = 1.0 (0x0F)
		} else {
		    tagRecord[3] = (byte)(0x00); //quality = 0.0
		}
		// the next two bytes are built from the last two octets of the MAC address.
         		byte[] macIdByte = macId.getBytes();
	         	// convert the hex digit characters to their values (e.g.: '9' should be 9 not 57)
         		for (int i = 12; i < 17; i++) {
         		    // In a colon-separated MAC string, indices 12-13 and 15-16 hold the hex digits
         		    // of the last two octets. Index 14 is the colon between them and is left
         		    // untouched.
         		    if (i != 14){
	         		    // Letters 'A'-'F' (65-70) become 10-15 by subtracting 55. Digits '0'-'9'
	         		    // (48-57) become 0-9 by subtracting 48.
	         		    if (macIdByte[i] > 57) { //57 is '9' 
	         			macIdByte[i] = (byte) (macIdByte[i] - 55);
	         		    } else {
	         			macIdByte[i] = (byte) (macIdByte[i] - 48);
	         		    }
	         		}
         		}
         		// Example: a MAC ending in 3C:9E gives byte 1 = 0x3C and byte 2 = 0x9E. A MAC
         		// string shorter than 17 bytes throws before this point, and the partial packet is
         		// returned.
         		tagRecord[2] |= (byte)((macIdByte[15] << 4)| (macIdByte[16]));
        	        tagRecord[1] = (byte)((macIdByte[12] << 4) | (macIdByte[13]));
		
	    	    		return tagRecord;
		} catch (Exception ex) {
		    // Any failure, such as a missing RMC record or a short MAC string, returns the packet
		    // filled so far rather than null.
		    log.error("buildGPSPacket() runs into",ex);
		    return tagRecord;
	        }
    }
}
