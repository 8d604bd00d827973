/*
 * Maps a numeric format type to a packet format implementation, creating a new instance on each
 * call.
 */
package de.seldelia.infoman.handler.wwt.serialtag.format;

import de.seldelia.infoman.handler.wwt.serialtag.Wherenet24730PacketFormat;

public final class Wherenet24730FormatFactory {

  private Wherenet24730FormatFactory() {
  }

  public static Wherenet24730PacketFormat getFormat(int type) {
    switch (type) {
    case 1:
      return new Wherenet24730Type1();
    case 2:
      return new Wherenet24730Type2();
    case 3:
      return new Wherenet24730Type3();
    case 4:
      return new Wherenet24730Type4();
    // Any type outside 1 to 4, such as a misconfigured value, fails here.
    default:
      throw new IllegalArgumentException("Unkniown Type");
    }
  }
}
