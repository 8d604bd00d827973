package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;
import de.seldelia.infoman.io.linux.kernel.NetUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lat and Lon as raw values. User field is filled with MAC address.<br>
 * byte[] array index | 7-4 | 3-0<br>
 * 01 | 0xxxxxxxxxxx | 0xxxxxxxxxxx User-defined<br>
 * 02 | 0xxxxxxxxxxx | 0xxxxxxxxxxx User-defined<br>
 * 03 | 00001111 | User-defined<br>
 * 04 | xxxxDDDDDDDD | DDDDDDDDxxxx Longitiude<br>
 * 05 | xxxxDDDDDDDD | DDDDDDDDDDDD<br>
 * 06 | xxxxDDDDDDDD | DDDDDDDDDDDD<br>
 * 07 | xxxxDDDDDDDD | DDDDDDDDxxxx Latitude<br>
 * 08 | xxxxDDDDDDDD | DDDDDDDDDDDD<br>
 * 09 | xxxxDDDDDDDD | DDDDDDDDDDDD<br>
 */
public class Wherenet24730Type1 implements Wherenet24730PacketFormat {
  private static final Log log = LogFactory
      .getLog(Wherenet24730Type1.class);

  NetUtil netUtil = new NetUtil();

  /**
   * Builds the 11-byte record. Byte 0 holds the opcode, bytes 1-2 four hex digits of the MAC
   * address, byte 3 the fix quality, and bytes 4-10 the packed longitude and latitude. On any
   * failure the error is logged and the partly filled record is still returned.
   */
  public byte[] buildGPSPacket(CurrentPosition currentPosition, int opcode) {
    byte tagRecord[] = new byte[11];
    //
    // Control and address field
    //
    tagRecord[0] = (byte) opcode; // The Control Byte
    try {

      // Extract data from gpsEvent
      //
      RMC rmc = (RMC) currentPosition.getGeoEvent().getNMEARecord("RMC");
      int latitude = rmc.getLatitude().getRadMilliseconds();
      int longitude = rmc.getLongitude().getRadMilliseconds();

      boolean quality = rmc.isTrusted();

      String macAddr;
      String vmName = System.getProperty("java.vm.name");

      // On the target VMs the MAC address is read from eth0; on any other VM a fixed address is
      // used.
      if (vmName.equals("Wonka") || vmName.equals("Mika")) {
        macAddr = netUtil.getAddress("eth0");
      } else {
        macAddr = "00:50:C2:83:F7:DA"; // Fixed address when not on the target VM
      }

      // feed-in Latitude to fields 7-10
      tagRecord[10] |= (byte) latitude;
      // Latitude keeps its low 28 bits: bytes 10, 9 and 8 take bits 0-23, and the low nibble of
      // byte 7 takes bits 24-27.
      tagRecord[9] |= (byte) (latitude >> 8);
      tagRecord[8] |= (byte) (latitude >> 16);
      tagRecord[7] |= (byte) ((latitude >> 24) & 0x0F);

      // feed-in Longitude to fields 4-7
      tagRecord[7] |= (byte) (longitude << 4);
      // Longitude keeps its low 28 bits: bits 0-3 went into the high nibble of byte 7, and bytes
      // 6, 5 and 4 take bits 4-27.
      tagRecord[6] |= (byte) (longitude >> 4);
      tagRecord[5] |= (byte) (longitude >> 12);
      tagRecord[4] |= (byte) (longitude >> 20);

      if (quality) {
        tagRecord[3] = (byte) 0xF;
      } else {
        tagRecord[3] = (byte) 0x0;
      }

      // Put the last four hex digits of the MAC address into the user field
      byte macAddrByte[] = macAddr.getBytes();
      // In a "XX:XX:XX:XX:XX:XX" string, indices 12-16 are the last two octets with the colon at
      // 14. Only upper-case hex digits map to 0-15 ('0'-'9' minus 48, 'A'-'F' minus 55).
      for (int i = 12; i < 17; i++) {
        if (i != 14) {
          if (macAddrByte[i] > 57) {
            macAddrByte[i] -= 55;
          } else {
            macAddrByte[i] -= 48;
          }
        }

      }
      // Example: an address ending in "12:AB" gives byte 2 = 0xAB and byte 1 = 0x12.
      tagRecord[2] = (byte) ((macAddrByte[15] << 4) | macAddrByte[16]);
      tagRecord[1] = (byte) ((macAddrByte[12] << 4) | macAddrByte[13]);

    } catch (Exception ex) {
      log.error("buildGPSPacket() runs into", ex);
    }
    return tagRecord;
  }
};
