/*
 * Turns position updates seen on a blackboard into GPS tag packets and sends them through a serial
 * tag I/O adapter. init reads the packet format type and opcode from configuration and takes the
 * matching format from the factory; the adapter is injected through its setter. Both must be done
 * before notifications arrive, since blackboardItemChanged uses the format and the adapter.
 */
package de.seldelia.infoman.handler.wwt.serialtag;

import de.seldelia.infoman.blackboard.CurrentPosition;
import de.seldelia.infoman.handler.wwt.serialtag.format.Wherenet24730FormatFactory;
import de.seldelia.infoman.impl.io.serialtag.WherenetTagIOAdapter;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PositionSerialTagEventHandler implements BlackboardItemObserver {
  protected static final String WHERETAG_PROTOCOLL_CONFIG_KEY = "io.24730.geo.formatType";
  protected static final String WHERETAG_PROTOCOLL_OPCODE = "io.24730.geo.opcode";

  private static final Log log = LogFactory
      .getLog(PositionSerialTagEventHandler.class);
  /**
   * Replaced by the configured opcode in init.
   */
  public int opcode = 0x60;

  private Wherenet24730PacketFormat packetFormat;

  private WherenetTagIOAdapter ioAdapter;

  /**
   * Items of any other type are ignored.
   */
  public void blackboardItemChanged(String key, Object item) {
    if (item instanceof CurrentPosition) {
      byte packet[] = packetFormat.buildGPSPacket((CurrentPosition) item, opcode);
      sendPacketQuitly(packet);
    }
  }

  public WherenetTagIOAdapter getIoAdapter() {
    return ioAdapter;
  }

  /**
   * Both properties must be present and parse as integers, otherwise Integer.parseInt throws
   * NumberFormatException; an unsupported format type makes the factory throw
   * IllegalArgumentException.
   */
  public void init(Properties configuration) {
    String protocollImplementation = configuration
        .getProperty(WHERETAG_PROTOCOLL_CONFIG_KEY);
    int protocoll = Integer.parseInt(protocollImplementation);
    this.packetFormat = Wherenet24730FormatFactory.getFormat(protocoll);
    this.opcode = Integer.parseInt(configuration
        .getProperty(WHERETAG_PROTOCOLL_OPCODE));
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer().append(
          "init() The configured Whernet Tag protocoll is: ").append(
          protocoll).toString());
    }

  }

  /**
   * Send failures are logged and swallowed, so they never reach the blackboard notification that
   * triggered the send.
   */
  public void sendPacketQuitly(byte[] packet) {
    try {
      ioAdapter.sendDataL(packet);
    } catch (Exception ex) {
      log.error("sendPacketQuitly()", ex);
    }
  }

  public void setIoAdapter(WherenetTagIOAdapter ioAdapter) {
    this.ioAdapter = ioAdapter;
  }

}
