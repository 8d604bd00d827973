package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;
import de.seldelia.infoman.io.linux.kernel.NetUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lat/Lon in degs and mins. User field is filled with MAC address.
 */
public class Wherenet24730Type3 implements Wherenet24730PacketFormat {
  private static final Log log = LogFactory
      .getLog(Wherenet24730Type3.class);

  NetUtil netUtil = new NetUtil();

  public byte[] buildGPSPacket(CurrentPosition currentPosition, int opcode) {
    byte tagRecord[] = new byte[11];
    //
    // Control and address field
    //
    tagRecord[0] = (byte) opcode; // The Control Byte
    try {
      // Extract data from gpsEvent
      RMC rmc = (RMC) currentPosition.getGeoEvent().getNMEARecord("RMC");
      long latituedInt = rmc.getLatitude().getRadMilliseconds();
      long longitudeInt = rmc.getLongitude().getRadMilliseconds();

      // Convert to whole degrees
      long latitude = (latituedInt / (3600 * 1000));
      long longitude = (longitudeInt / (3600 * 1000));

      // Compute the rest of valueable digits
      float restLatitude = (((latituedInt - latitude * 60f * 60f * 1000f) / 60f) / 60f) * 1000f;
      float restLongitude = (((longitudeInt - longitude * 60f * 60f * 1000f) / 60f) / 60f) * 1000f;

      long fractLatitude = (long) restLatitude;
      long fractLongitude = (long) restLongitude;

      boolean quality = rmc.isTrusted();

      String macAddr;
      String vmName = System.getProperty("java.vm.name");
      if (vmName.equals("Wonka") || vmName.equals("Mika")) {
        macAddr = netUtil.getAddress("eth0");
      } else {
        macAddr = "00:50:C2:83:F7:DA"; // Fixed address when not on the target VM
      }

      // feed-in Latitude to fields 7-9
      tagRecord[10] |= (byte) 0xAA;
      tagRecord[9] |= (byte) fractLatitude;
      tagRecord[8] |= (byte) (fractLatitude >> 8);
      tagRecord[7] |= (byte) (fractLatitude >> 16);

      // feed-in Longitude to fields 4-6
      tagRecord[6] |= (byte) fractLongitude;
      tagRecord[5] |= (byte) (fractLongitude >> 8);
      tagRecord[4] |= (byte) (fractLongitude >> 16);

      if (quality) {
        tagRecord[3] = (byte) 0x2F;
      } else {
        tagRecord[3] = 0x20;
      }

      // Put the last four hex digits of the MAC address into the user field
      byte macAddrByte[] = macAddr.getBytes();
      for (int i = 12; i < 17; i++) {
        if (i != 14) {
          if (macAddrByte[i] > 57) {
            macAddrByte[i] -= 55;
          } else {
            macAddrByte[i] -= 48;
          }
        }

      }

      tagRecord[2] = (byte) ((macAddrByte[15] << 4) | macAddrByte[16]);
      tagRecord[1] = (byte) ((macAddrByte[12] << 4) | macAddrByte[13]);

    } catch (Exception ex) {
      log.error("buildGPSPacket() runs into", ex);
    }
    return tagRecord;
  }
};
