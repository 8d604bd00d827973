/*
 * Turns information messages from a communication channel into queued events, and leaves every
 * other listener callback empty. Each message is queued as a debug message event, and a message
 * starting with "n:" also raises a notify event for the first known unit, with the message text
 * attached as a remark.
 */
package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.InfomanCommunicationListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPRSNotificationHandler implements InfomanCommunicationListener {

  /**
   * The Class is resolved by name on first use and cached in gprsNotificationHandlerClass, so
   * later reads reuse it.
   */
  private static final Log log = LogFactory.getLog(GPRSNotificationHandler.gprsNotificationHandlerClass == null ? (GPRSNotificationHandler.gprsNotificationHandlerClass = loadClass("de.seldelia.infoman.impl.io.GPRSNotificationHandler")) : GPRSNotificationHandler.gprsNotificationHandlerClass);


  private static final int GSM_ERROR_NOTIFY_ID = 830;

  public void beforeDisconnect(String channel) {

  }

  public void communicationError(Throwable th) {

  }

  public void communicationInformation(String channel, String data) {
    if (log.isTraceEnabled()) {
      log.trace("communicationInformation() " + channel + ": '" + data + "'");
    }

    // Every message, including a null one, is queued first as a type 5 message event with the raw
    // text as its only entry, before any filtering.
    String[] debugInfoMsg = new String[1];
    debugInfoMsg[0] = data;
    Properties event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5, debugInfoMsg);
    Main.eventQueue.add(event);

    // Only for "n:" messages: this needs getAllUnitIds() to return at least one id, because index
    // 0 is read without a check.
    if (data != null && data.startsWith("n:")) {
      event = WwtEventBuilder.getSharedInstance().createNotifyEvent(
          WwtEventBuilder.getSharedInstance().getAllUnitIds()[0], System.currentTimeMillis(), GSM_ERROR_NOTIFY_ID, true);
      // The remark carries the full message, prefix included.
      WwtEventBuilder.getSharedInstance().addRemark(event, data);
      Main.eventQueue.add(event);
    }
  }

  public void connected(String channel, InetAddress inetAddrs) {

  }

  public void connectionError(String channel, IOException ex) {

  }

  public void disconnected(String channel) {

  }

  public void successfulTransmission(int bytes) {

  }

  /**
   * Cache filled lazily by the log initializer.
   */
  static Class gprsNotificationHandlerClass;

  /**
   * Used to load a class for this object.
   *
   * @param name the class name.
   * @return a class definition.
   */
  static Class loadClass(String name) {
    // ClassNotFoundException becomes NoClassDefFoundError, an Error, so a failed lookup during
    // static initialization aborts loading the class.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
