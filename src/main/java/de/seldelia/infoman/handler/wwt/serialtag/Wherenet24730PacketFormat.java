/*
 * Contract for encoding a current position and an opcode into a tag packet byte array.
 */
package de.seldelia.infoman.handler.wwt.serialtag;

import de.seldelia.infoman.blackboard.CurrentPosition;

public interface Wherenet24730PacketFormat {

  public byte[] buildGPSPacket(CurrentPosition cp, int opcode);

}
