/*
 * Encodes the position from an RMC record into an 11-byte packet: the opcode, whole degrees of
 * longitude and latitude, a quality byte, two 3-byte fractional fields and a constant trailing
 * byte. Any exception during extraction or conversion is logged, and the partly filled array is
 * still returned.
 */
package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.gps.records.RMC;
import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lat/Log in degs and mins
 */

public class Wherenet24730Type2 implements Wherenet24730PacketFormat {

  private static final Log log = LogFactory
      .getLog(Wherenet24730Type2.class);

  public byte[] buildGPSPacket(CurrentPosition currentPosition, int opcode) {
    byte tagRecord[] = new byte[11];

    tagRecord[0] = (byte) opcode;

    try {
      // Extract data from gpsEvent
      RMC rmc = (RMC) currentPosition.getGeoEvent().getNMEARecord("RMC");
      // Dividing these values by 3,600,000 gives whole degrees.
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

      // feed-in Latitude to fields 7-9
      tagRecord[10] |= (byte) 0xAA;
      // The array starts zeroed, so OR-ing acts as assignment; each fraction is stored big-endian,
      // keeping only its low 24 bits.
      tagRecord[9] |= (byte) fractLatitude;
      tagRecord[8] |= (byte) (fractLatitude >> 8);
      tagRecord[7] |= (byte) (fractLatitude >> 16);

      // feed-in Longitude to fields 4-6
      tagRecord[6] |= (byte) fractLongitude;
      tagRecord[5] |= (byte) (fractLongitude >> 8);
      tagRecord[4] |= (byte) (fractLongitude >> 16);

      if (quality) {
        tagRecord[3] = (byte) 0x1F;
      } else {
        tagRecord[3] = 0x10;
      }

      // Subtracting 0.5 from a whole number and rounding half up returns that number again (52
      // gives 51.5, then 52); the byte cast keeps only the low 8 bits.
      tagRecord[2] = (byte) Math.round(latitude - 0.5d);
      tagRecord[1] = (byte) Math.round(longitude - 0.5d);

    } catch (Exception ex) {
      log.error("buildGPSPacket() runs into", ex);
    }
    return tagRecord;
  }
};
