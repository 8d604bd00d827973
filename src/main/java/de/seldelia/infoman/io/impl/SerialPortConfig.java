/*
 * Reads serial-line settings from a Properties object, under keys built as the prefix plus a
 * suffix (for example "com1.baudrate"), and applies them to a javax.comm SerialPort. configure()
 * calls the protected getters. Each getter turns one property string into an int or a SerialPort
 * constant, and throws IllegalArgumentException when the value is not supported.
 */
package de.seldelia.infoman.io.impl;

import java.util.Properties;

import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SerialPortConfig {

  private static final Log log = LogFactory.getLog(SerialPortConfig.class);

  /**
   * Shared by every getter. The no-argument constructor starts with an empty set, so configure
   * then fails at the baudrate lookup.
   */
  private Properties properties;

  public SerialPortConfig() {
    this(new Properties());
  }

  public SerialPortConfig(Properties properties) {
    this.properties = properties;
  }

  /**
   * 
   * @param serialPort
   * @param configPrefix for example com1 to extract the configuration from the config properties
   * @throws UnsupportedCommOperationException
   */
  public void configure(SerialPort serialPort, String configPrefix) throws UnsupportedCommOperationException {
    if (serialPort == null || configPrefix == null)
      throw new IllegalArgumentException("a parameter cannot be null");

    // These getters run before the port is touched, so a bad baudrate, databits, stopbits or
    // parity value throws with the port unchanged.
    int baudRate = getBaudrate(configPrefix);
    int databits = getDatabits(configPrefix);
    int stopbits = getStopbits(configPrefix);
    int parity = getParity(configPrefix);
    int receiveTimeout = getReceiveTimout(configPrefix);
    // A missing key yields 0, so the port's timeout is left as it is. Negative values also skip
    // this block.
    if (receiveTimeout > 0) {
      try {
        // A port that rejects or ignores the timeout is only logged, so the remaining parameters
        // are still applied.
        serialPort.enableReceiveTimeout(receiveTimeout);
        if (!serialPort.isReceiveTimeoutEnabled())
          log.warn("receive timeout not supported");
      } catch (UnsupportedCommOperationException ex) {
        // e.g. no receivetimeout supported
        log.warn("receive timeout is not supported", ex);
      }
    }

    serialPort.setSerialPortParams(baudRate, databits, stopbits, parity);
    // Flow control is resolved only here, after the line parameters are already set. An
    // unsupported flow value therefore throws with the baudrate and the other line parameters
    // already applied.
    serialPort.setFlowControlMode(getFlowControlMode(configPrefix));
  }

  protected int getBaudrate(String configPrefix) {
    // A missing key gets a message naming the prefix. A non-numeric value throws
    // NumberFormatException from parseInt.
    String baudrate = properties.getProperty(new StringBuffer().append(configPrefix).append(".baudrate").toString());
    if (baudrate != null)
      return Integer.parseInt(baudrate);
    else
      throw new IllegalArgumentException(new StringBuffer().append("baudrate not configured for '").append(configPrefix).append("'").toString());
  }

  protected int getDatabits(String configPrefix) {
    // There is no null check here: a missing key or non-numeric text makes parseInt throw
    // NumberFormatException.
    int databits = Integer.parseInt(properties.getProperty(new StringBuffer().append(configPrefix).append(".databits").toString()));
    switch (databits) {
      case 5:
        return SerialPort.DATABITS_5;
      case 6:
        return SerialPort.DATABITS_6;
      case 7:
        return SerialPort.DATABITS_7;
      case 8:
        return SerialPort.DATABITS_8;
      default:
        throw new IllegalArgumentException("unssported databits amount");
    }
  }

  protected int getFlowControlMode(String configPrefix) {
    String flowControlMode = properties.getProperty(new StringBuffer().append(configPrefix).append(".flow").toString());
    String direction = properties.getProperty(new StringBuffer().append(configPrefix).append(".flow.direction").toString());

    // "none" ignores the direction. rtscts and xonxoff also need ".flow.direction" set to in or
    // out. For example, flow=rtscts with direction=IN gives FLOWCONTROL_RTSCTS_IN. Null values
    // fall through because the literal is the receiver.
    if ("none".equalsIgnoreCase(flowControlMode))
      return SerialPort.FLOWCONTROL_NONE;
    if ("rtscts".equalsIgnoreCase(flowControlMode) && "in".equalsIgnoreCase(direction))
      return SerialPort.FLOWCONTROL_RTSCTS_IN;
    if ("rtscts".equalsIgnoreCase(flowControlMode) && "out".equalsIgnoreCase(direction))
      return SerialPort.FLOWCONTROL_RTSCTS_OUT;
    if ("xonxoff".equalsIgnoreCase(flowControlMode) && "in".equalsIgnoreCase(direction))
      return SerialPort.FLOWCONTROL_XONXOFF_IN;
    if ("xonxoff".equalsIgnoreCase(flowControlMode) && "out".equalsIgnoreCase(direction))
      return SerialPort.FLOWCONTROL_XONXOFF_OUT;
    
    throw new IllegalArgumentException("unssupported flowcontrol");

  }

  protected int getParity(String configPrefix) {
    String parity = properties.getProperty(new StringBuffer().append(configPrefix).append(".parity").toString());

    // Matching ignores case, and a missing key reaches the exception.
    if ("none".equalsIgnoreCase(parity))
      return SerialPort.PARITY_NONE;
    if ("mark".equalsIgnoreCase(parity))
      return SerialPort.PARITY_MARK;
    if ("odd".equalsIgnoreCase(parity))
      return SerialPort.PARITY_ODD;
    if ("space".equalsIgnoreCase(parity))
      return SerialPort.PARITY_SPACE;
    if ("even".equalsIgnoreCase(parity))
      return SerialPort.PARITY_EVEN;

    throw new IllegalArgumentException("unssupported parity");
  }

  protected int getReceiveTimout(String configPrefix) {
    // Note the key suffix "receiverTimeout". A value that is not numeric throws
    // NumberFormatException.
    String receiverTimoutStr = properties.getProperty(new StringBuffer().append(configPrefix).append(".receiverTimeout").toString());
    if (receiverTimoutStr != null) {
      return Integer.parseInt(receiverTimoutStr);
    } else {
      return 0;
    }
  }

  protected int getStopbits(String configPrefix) {
    String stopbits = properties.getProperty(new StringBuffer().append(configPrefix).append(".stopbits").toString());

    // Matching is exact and case-sensitive, so "1.0" or " 2" is rejected.
    if ("1".equals(stopbits))
      return SerialPort.STOPBITS_1;

    if ("1.5".equals(stopbits))
      return SerialPort.STOPBITS_1_5;

    if ("2".equals(stopbits))
      return SerialPort.STOPBITS_2;

    throw new IllegalArgumentException("unssported amount of stopbits");
  }

}
