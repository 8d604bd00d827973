package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Type 4.
 */
public class Wherenet24730Type4 implements Wherenet24730PacketFormat {
  private static final Log log = LogFactory
      .getLog(Wherenet24730Type4.class);

  public byte[] buildGPSPacket(CurrentPosition currentPosition, int opcode) {

    byte tagRecord[] = new byte[11];

    tagRecord[0] = (byte) opcode;
    try {

      // Extract data from gpsEvent
      RMC rmc = (RMC) currentPosition.getGeoEvent().getNMEARecord("RMC");
      GGA gga = (GGA) currentPosition.getGeoEvent().getNMEARecord("GGA");
      long latituedInt = rmc.getLatitude().getRadMilliseconds();
      long longitudeInt = rmc.getLongitude().getRadMilliseconds();

      // Convert to whole degrees
      long latitude = Math.abs(latituedInt / (3600 * 1000));
      long longitude = Math.abs(longitudeInt / (3600 * 1000));

      // Compute the rest of valueable digits
      float restLatitude = (((Math.abs(latituedInt) - latitude * 60f * 60f * 1000f) / 60f) / 60f) * 1000f;
      float restLongitude = (((Math.abs(longitudeInt) - longitude * 60f * 60f
          * 1000f) / 60f) / 60f) * 1000f;

      long fractLatitude = (long) restLatitude;
      long fractLongitude = (long) restLongitude;

      boolean quality = rmc.isTrusted();

      // get Height as double, add an offset of 256 and a factor of 2 and
      // convert it to int.
      double height = gga.getAntennaAltitude();
      int heightInt = (int) ((height + 256) * 2);

      System.getProperty("java.vm.name");

      // Height is stored in fields 9-10
      tagRecord[10] |= (byte) heightInt;
      tagRecord[9] |= (byte) (heightInt >> 8);

      // feed-in Latitude to fields 6-8
      // Spread min/secs to 20bits
      long twentyBitConvertedFractLatitude = Math
          .abs((fractLatitude * ((1 << 20) - 1)) / 999999);
      long twentyBitConvertedFractLongitude = Math.abs(fractLongitude
          * ((1 << 20) - 1) / 999999);

      tagRecord[8] |= (byte) twentyBitConvertedFractLatitude;
      tagRecord[7] |= (byte) (twentyBitConvertedFractLatitude >> 8);
      tagRecord[6] |= (byte) (twentyBitConvertedFractLatitude >> 16);

      // feed-in Longitude to fields 4-6
      tagRecord[6] |= (byte) (twentyBitConvertedFractLongitude << 4);
      tagRecord[5] |= (byte) (twentyBitConvertedFractLongitude >> 4);
      tagRecord[4] |= (byte) (twentyBitConvertedFractLongitude >> 12);

      if (quality) {
        tagRecord[3] = (byte) 0x3F;
      } else {
        tagRecord[3] = 0x30;
      }

      // Here we place the Host Identifier
      tagRecord[2] = (byte) 0x34;
      tagRecord[1] = (byte) 0x12;

    } catch (Exception ex) {
      log.error("runs into", ex);
    }
    return tagRecord;
  }
};
