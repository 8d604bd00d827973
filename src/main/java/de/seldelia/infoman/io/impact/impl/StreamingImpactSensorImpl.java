package de.seldelia.infoman.io.impact.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.impact.ImpactSensor;
import de.seldelia.infoman.io.impact.ImpactSensorEvent;
import de.seldelia.infoman.io.impact.ImpactSensorListener;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorAliveTimeoutException;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorNoResponseException;
import de.seldelia.infoman.io.impact.exceptions.ImpactSensorUnexpectedResponseException;
import de.seldelia.infoman.io.impl.ASCIIProtocolImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.buffer.UnboundedFifoBuffer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ImpctSensor.
 */
public class StreamingImpactSensorImpl extends ASCIIProtocolImpl implements ImpactSensor {

  private static final Log log = LogFactory.getLog(StreamingImpactSensorImpl.class);

  /**
   * Implements a thread safe buffer. Each add operation adds <code>Runnable</code>'s which are executed by the eventQueue thread.
   * This avoids the parallel notification of <code>ImpactSensorListener</code> objects.
   */
  private final Buffer eventQueue = BufferUtils.blockingBuffer( //
      BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils.instanceofPredicate(Runnable.class)));
  /** locking object for watching alive signals from sensor. */
  private final Object aliveLock = new Object();
  /** holds listener objects. */
  private final Vector eventListeners = new Vector();
  /** watches the sensor for alive signals. */
  private volatile AliveWatcher aliveWatcher;
  /** is set to <code>true</code> as soon as as crash signal received and set so <code>false</code> after data sending is finished. */
  private boolean crashReceived = false;
  /** stores sensor enabling to reenable sensor in case of an unexpected FW reset. */
  private boolean crashSensorEnabled = false;
  /** only for internal testing: if <code>true</code> <code>getSleepForTest</code> will be stopped. */
  private boolean stopTest = true;
  /** counts the alive signals, which aren't received and at the end of this counter, infoman will be rebooted. */
  private int aliveTimeoutCounter = 0;
  /** checks counter every this interval. */
  private long aliveInterval = 90000; // 1,5 Minuten

  /**
   * Constructs the sensor instance.
   */
  public StreamingImpactSensorImpl() {
    super(log);
  } /* StreamingImpactSensorImpl() */

  /**
   * Adds <code>ImpactSensorListener</code> if not already added. TODO Not sure if multiple registrations of the same listener is possible.
   * @param listener The listener to add.
   */
  public void addListener(final ImpactSensorListener listener) {
    synchronized (eventListeners) {
      // contains() compares with equals, so a listener equal to one already registered is not
      // added again.
      if (!eventListeners.contains(listener)) {
        eventListeners.add(listener);
      }
    }
  } /* addListener() */

  /**
   * Returns all current values of mr(measure rate), tx(threshold in -x direction), kx, ty(threshold in -y direction), ky. All values are
   * integers.
   * @return A map containing all key-value pairs.
   */
  public Map getAll() throws IOException {
    // <GETALL> is complete only after 12 lines, so a longer timeout of 2500 ms is used. If a key
    // repeats, the later line overwrites the earlier one in the map.
    final String cmdResponse = writeCommand("<GETALL>\r", 2500);
    final HashMap map = new HashMap();
    final String[] responses = StringUtils.split(cmdResponse, '\n');
    for (int i = 0; i < responses.length; i++) {
      String resp = responses[i];
      if ((resp == null) || resp.equals("")) {
        throw new ImpactSensorNoResponseException("getAll()");
      }
      resp = StringUtils.trim(resp);

      try {
        map.put(getKey(resp), getValue(resp));
      } catch (NumberFormatException ex) {
        // Number errors from getValue are reported together with the full raw response.
        throw new ImpactSensorUnexpectedResponseException("getAll()", cmdResponse, ex);
      }
    }
    return map;
  } /* getAll() */

  /**
   * TODO
   * @return TODO
   */
  public boolean getEnableCollectingData() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Gets firmware version. Possible FW responses:
   *  <ul>
   *    <li>&lt;FW:ANALOG_440500&gt;</li>
   *    <li>&lt;FW:STREAMING_440500&gt;</li>
   *  </ul>
   * @return The firmware string without the enclosing <code>&lt;FW:</code> and <code>&gt;</code>.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public String getFirmWare() throws IOException {
    final String cmdResponse = writeCommand("<GET-FW>\r");
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getFirmWare()");
    }
    String fw = cmdResponse;
    fw = StringUtils.trim(fw);
    // All occurrences of the tag and of '>' are removed, not only the enclosing ones.
    fw = StringUtils.remove(fw, "<FW:");
    fw = StringUtils.remove(fw, ">");

    return fw;
  } /* getFirmWare() */

  /**
   * Gets the measurement rate of the sensor.
   * @return Rate in ms.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int getMeasureRate() throws IOException {
    final String cmdResponse = writeCommand("<GET-MR>\r");
    int rate = -1;

    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getMeasureRate()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    // "<MR:100>" becomes "100". Any other text left over makes parseInt fail, which is reported as
    // an unexpected response.
    value = StringUtils.remove(value, "<MR:");
    value = StringUtils.remove(value, ">");

    try {
      rate = Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getMeasureRate()", cmdResponse, ex);
    }
    return rate;
  } /* getMeasureRate() */

  /**
   * Gets the value of the threshold in -x direction, return value is positive. Command string looks as follow:
   * <code>&lt;-X:200&gt;</code>
   * @return Lowest allowed washing tub deflection
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int getMinusX() throws IOException {
    final String cmdResponse = writeCommand("<GET-X>\r", 1000);
    int threshold = -1;

    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getMinusX()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    value = StringUtils.remove(value, "<-X:");
    value = StringUtils.remove(value, ">");

    try {
      threshold = Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getMinusX()", cmdResponse, ex);
    }
    return threshold;
  } /* getMinusX() */

  /**
   * Gets the value of the threshold in -y direction, return value is positive. Command string looks as follow:
   * <code>&lt;-Y:180&gt;</code>
   * @return Lowest allowed washing tub deflection
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int getMinusY() throws IOException {
    final String cmdResponse = writeCommand("<GET-Y>\r", 1000);
    int threshold = -1;

    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getMinusY()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    value = StringUtils.remove(value, "<-Y:");
    value = StringUtils.remove(value, ">");

    try {
      threshold = Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getMinusY()", cmdResponse, ex);
    }
    return threshold;
  } /* getMinusY() */

  /**
   * Gets the sensor offsets for x and y in sensor steps in array with 2 elements. Command string looks like following:
   * <code>&lt;OFFSET-X:114&gt;&lt;OFFSET-Y:138&gt;</code>. The elements values are:<br />
   * <ul>
   * <li>0 = OFFSET-X</li>
   * <li>1 = OFFSET-Y</li>
   * </ul>
   * @return Offsets in int array.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int[] getOffset() throws IOException {
    final String cmdResponse = writeCommand("<OFFSET>\r", 2000);
    int offsetX = -1;
    int offsetY = -1;
    String valueX = "";
    String valueY = "";

    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getOffset()");
    }
    // The offset 10 is the length of "<OFFSET-X:". For "<OFFSET-X:114><OFFSET-Y:138>", the value
    // runs from index 10 up to the first '>' at 13, giving "114". This relies on the X entry
    // preceding any other '>'.
    valueX = StringUtils.trim(StringUtils.substring(cmdResponse, StringUtils.indexOf(cmdResponse, "<OFFSET-X:") + 10, StringUtils
        .indexOf(cmdResponse, '>')));
    // The Y value ends at the first '>' after its own start, not at the first '>' of the whole
    // response.
    final int startY = StringUtils.indexOf(cmdResponse, "<OFFSET-Y:") + 10;
    valueY = StringUtils.trim(StringUtils.substring(cmdResponse, startY, StringUtils.indexOf(cmdResponse, '>', startY)));

    try {
      offsetX = Integer.parseInt(valueX);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getOffset()", cmdResponse, ex);
    }
    try {
      offsetY = Integer.parseInt(valueY);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getOffset()", cmdResponse, ex);
    }

    return new int[] { offsetX, offsetY };
  } /* getOffset() */

  /**
   * Gets the value of the threshold in +x direction, return value is positive. Command string looks as follow:
   * <code>&lt;+X:200&gt;</code>
   * @return Lowest allowed washing tub deflection
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int getPlusX() throws IOException {
    final String cmdResponse = writeCommand("<GET+X>\r", 1000);
    int threshold = -1;

    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getPlusX()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    value = StringUtils.remove(value, "<+X:");
    value = StringUtils.remove(value, ">");

    try {
      threshold = Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getPlusX()", cmdResponse, ex);
    }
    return threshold;
  } /* getPlusX() */

  /**
   * Gets the value of the threshold in +y direction, return value is positive. Command string looks as follow:
   * <code>&lt;+Y:180&gt;</code>
   * @return Lowest allowed washing tub deflection
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int getPlusY() throws IOException {
    final String cmdResponse = writeCommand("<GET+Y>\r", 1000);
    int threshold = -1;

    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("getPlusY()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    value = StringUtils.remove(value, "<+Y:");
    value = StringUtils.remove(value, ">");

    try {
      threshold = Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new ImpactSensorUnexpectedResponseException("getPlusY()", cmdResponse, ex);
    }
    return threshold;
  } /* getPlusY() */

  /**
   * Gets the thresholds (-x, +x, -y, +y) in int array. The elements values are:<br />
   * <ul>
   * <li>0 = -x</li>
   * <li>1 = +x</li>
   * <li>2 = -y</li>
   * <li>3 = +y</li>
   * </ul>
   * @return Thresholds in int array.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public int[] getThreshold() throws IOException {
    // Four separate commands are sent in the order -x, +x, -y, +y. The first failure aborts the
    // call.
    return new int[] { getMinusX(), getPlusX(), getMinusY(), getPlusY() };
  } /* getThreshold() */

  /**
   * Initially sets the input and output objects of this protocol.
   * @param reader The input reader will be used to get all the data from the com port.
   * @param writer The output writer will be used to send all data to the com port.
   */
  public void init(final BufferedReader reader, final PrintWriter writer) {
    setReader(reader);
    setWriter(writer);
  } /* init() */

  /**
   * Gets autoreset state.
   * @return <code>true</code> if autoreset is enabled, <code>false</code> if autoreset is disabled.
   * @throws IOException TODO
   */
  public boolean isAutoEnabled() throws IOException {
    final String cmdResponse = writeCommand("<GET-AUTO>\r");
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("isAutoEnabled()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    if (StringUtils.equals(value, "<R:AUTO_ON>")) {
      return true;
    }
    if (StringUtils.equals(value, "<R:AUTO_OFF>")) {
      return false;
    }
    throw new ImpactSensorUnexpectedResponseException("isAutoEnabled()", cmdResponse);
  } /* isAutoEnabled() */

  /**
   * Gets crashsensor state.
   * @return <code>true</code> if crashsensor is enabled, <code>false</code> if crashsensor is disabled.
   * @throws IOException TODO
   */
  public boolean isCrashEnabled() throws IOException {
    final String cmdResponse = writeCommand("<GET-CRASH>\r");
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("isCrashEnabled()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    if (StringUtils.equals(value, "<R:CRASH_ON>")) {
      return true;
    }
    if (StringUtils.equals(value, "<R:CRASH_OFF>")) {
      return false;
    }
    throw new ImpactSensorUnexpectedResponseException("isCrashEnabled()", cmdResponse);
  } /* isCrashEnabled() */

  /**
   * Uses command <code>&lt;GET-LED&gt;</code> and returns the result.
   * @return <code>true</code>, if sensor LED is glowing, <code>false</code> if sensor LED is dark.
   * @throws IOException If LED state can't be retrieved.
   */
  public boolean isLEDEnabled() throws IOException {
    final String cmdResponse = writeCommand("<GET-LED>\r");
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("isLEDEnabled()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    if (StringUtils.equals(value, "<R:LED_ON>")) {
      return true;
    }
    if (StringUtils.equals(value, "<R:LED_OFF>")) {
      return false;
    }
    throw new ImpactSensorUnexpectedResponseException("isLEDEnabled()", cmdResponse);
  } /* isLEDEnabled() */

  /**
   * Uses command <code>&lt;GET-MSR&gt;</code> and returns the result.
   * @return <code>true</code>, if sensor measurement is on, <code>false</code> if sensor measurement is off.
   * @throws IOException If measurement state can't be retrieved.
   */
  public boolean isMeasureEnabled() throws IOException {
    final String cmdResponse = writeCommand("<GET-MSR>\r");
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("isMeasureEnabled()");
    }
    String value = cmdResponse;
    value = StringUtils.trim(value);
    if (StringUtils.equals(value, "<R:MSR_ON>")) {
      return true;
    }
    if (StringUtils.equals(value, "<R:MSR_OFF>")) {
      return false;
    }
    throw new ImpactSensorUnexpectedResponseException("isMeasureEnabled()", cmdResponse);
  } /* isMeasureEnabled() */

  /**
   * Removes <code>ImpactSensorListener</code> (by using <code>equals</code>).
   * @param listener The listener to remove.
   */
  public void removeListener(final ImpactSensorListener listener) {
    synchronized (eventListeners) {
      eventListeners.remove(listener);
    }
  } /* removeListener() */

  /**
   * TODO
   * @param i TODO
   * @throws IOException TODO
   */
  public void setAcclivityFactor(final int i) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Sets interval for watching <code>ImpactSensors</code> alive signals.
   * <ul>
   *  <li>if set to 0 watching is disabled</li>
   *  <li>otherwise value has to be &gt; -1 or &lt; 600000</li>
   * </ul>
   * @param interval The time interval
   * @throws IllegalArgumentException if <code>interval</code> <= -1 and <= 600000
   */
  public void setAliveInterval(final long interval) {
    if ((interval < -1) && (interval > 600000)) {
      throw new IllegalArgumentException("AliveInterval has to be > -1 and < 600000");
    }
    aliveInterval = interval;
  } /* setAliveInterval() */

  /**
   * Sets autoreset for the infoman sensor.
   * @param enabled If <code>true</code> autoreset will be set to enabled, or disabled when <code>false</code>.
   * @throws IOException If the bean was not initialized properly or there are errors getting the values.
   */
  public void setAutoEnabled(final boolean enabled) throws IOException {
    String cmdResponse = null;
    if (enabled) {
      cmdResponse = writeCommand("<AUTO_ON>\r");
    } else {
      cmdResponse = writeCommand("<AUTO_OFF>\r");
    }
    // StringUtils.trim returns null for null, so the following null check still covers a missing
    // reply.
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setAutoEnabled(" + enabled + ")");
    }
    if ((enabled && !cmdResponse.equals("<R:AUTO_ON>")) || (!enabled && !cmdResponse.equals("<R:AUTO_OFF>"))) {
      throw new ImpactSensorUnexpectedResponseException("setAutoEnabled(" + enabled + ")", cmdResponse);
    }
  } /* setAutoEnabled() */

  /**
   * TODO
   * @param b TODO
   * @throws IOException TODO
   */
  public void setEnableCollectingData(final boolean b) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Sets the on-board LED to the given state.
   * @param enabled if <code>true</code>, LED will glow. If <code>false</code> LED will be dark.
   * @throws IOException If LED state can't be set.
   */
  public void setLEDEnabled(final boolean enabled) throws IOException {
    String cmdResponse = null;
    if (enabled) {
      cmdResponse = writeCommand("<LED_ON>\r");
    } else {
      cmdResponse = writeCommand("<LED_OFF>\r");
    }
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setLEDEnabled(" + enabled + ")");
    }
    if ((enabled && !cmdResponse.equals("<R:LED_ON>")) || (!enabled && !cmdResponse.equals("<R:LED_OFF>"))) {
      throw new ImpactSensorUnexpectedResponseException("setLEDEnabled(" + enabled + ")", cmdResponse);
    }
  } /* setLEDEnabled() */

  /**
   * Sets the measurement rate to the given value.
   * @param measureRate The new measurement rate.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public void setMeasureRate(final int measureRate) throws IOException {
    StringBuffer value = new StringBuffer(String.valueOf(measureRate));

    // Values must be 0 to 999 so they fit the three-digit field. For example, 5 is padded to "005"
    // and sent as "<SET-MR:005>\r".
    if ((measureRate < 0) || (measureRate > 999)) {
      throw new IllegalArgumentException("measureRate should be > 0 and < 999, was " + measureRate);
    }
    //add leading zeros if necessary (minimal 3 digits)
    while (value.length() < 3) {
      value.insert(0, '0');
    }

    value.insert(0, "<SET-MR:");
    value.append(">\r");

    String cmdResponse = writeCommand(value.toString());
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setMeasureRate(" + measureRate + ")");
    }
    if ((cmdResponse != null) && !cmdResponse.equals("<R:MR_OK>")) {
      throw new ImpactSensorUnexpectedResponseException("setMeasureRate(" + measureRate + ")", cmdResponse);
    }
  } /* setMeasureRate() */

  /**
   * Sets the value of the threshold in -x direction, where minusX shoud be positive. Command string generated is something like
   * <code>&lt;SET-X:200&gt;</code>.
   * @param minusX New threshold (lowest allowed washing tub deflection), should be positive.
   * @throws IllegalArgumentException if minusX < 0 or > 999.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public void setMinusX(final int minusX) throws IOException {
    StringBuffer value = new StringBuffer(String.valueOf(minusX));

    // Accepted range is 0 to 999. For example, 42 is sent as "<SET-X:042>\r", and the sensor must
    // answer "<R:-X_OK>".
    if ((minusX < 0) || (minusX > 999)) {
      throw new IllegalArgumentException("minusX should be > 0 and < 999, was " + minusX);
    }
    //add leading zeros if necessary (minimal 3 digits)
    while (value.length() < 3) {
      value.insert(0, '0');
    }

    value.insert(0, "<SET-X:");
    value.append(">\r");

    String cmdResponse = writeCommand(value.toString());
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setMinusX(" + minusX + ")");
    }
    if ((cmdResponse != null) && !cmdResponse.equals("<R:-X_OK>")) {
      throw new ImpactSensorUnexpectedResponseException("setMinusX(" + minusX + ")", cmdResponse);
    }
  } /* setMinusX() */

  /**
   * Sets the value of the threshold in -y direction, where minusY shoud be positive. Command string generated is something like
   * <code>&lt;SET-Y:180&gt;</code>.
   * @param minusY New threshold (lowest allowed washing tub deflection, should be positive).
   * @throws IllegalArgumentException if minusY < 0 or > 999.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public void setMinusY(final int minusY) throws IOException {
    StringBuffer value = new StringBuffer(String.valueOf(minusY));

    if ((minusY < 0) || (minusY > 999)) {
      throw new IllegalArgumentException("minusY should be > 0 and < 999, was " + minusY);
    }
    //add leading zeros if necessary (minimal 3 digits)
    while (value.length() < 3) {
      value.insert(0, '0');
    }

    value.insert(0, "<SET-Y:");
    value.append(">\r");

    String cmdResponse = writeCommand(value.toString());
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setMinusY(" + minusY + ")");
    }
    if ((cmdResponse != null) && !cmdResponse.equals("<R:-Y_OK>")) {
      throw new ImpactSensorUnexpectedResponseException("setMinusY(" + minusY + ")", cmdResponse);
    }
  } /* setMinusY() */

  /**
   * TODO
   * @param string TODO
   */
  public void setMotionBlackboardItem(final String string) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * TODO
   * @param i TODO
   * @throws IOException TODO
   */
  public void setMotionThreshold(final int i) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * TODO
   * @param i TODO
   * @throws IOException TODO
   */
  public void setMotionTimeCounter(final int i) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Sets the value of the threshold in +x direction, where plusX shoud be positive. Command string generated is something like
   * <code>&lt;SET+X:200&gt;</code>.
   * @param plusX New threshold (lowest allowed washing tub deflection, should be positive).
   * @throws IllegalArgumentException if plusX < 0 or > 999.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public void setPlusX(final int plusX) throws IOException {
    StringBuffer value = new StringBuffer(String.valueOf(plusX));

    if ((plusX < 0) || (plusX > 999)) {
      throw new IllegalArgumentException("plusX should be > 0 and < 999, was " + plusX);
    }
    //add leading zeros if necessary (minimal 3 digits)
    while (value.length() < 3) {
      value.insert(0, '0');
    }

    value.insert(0, "<SET+X:");
    value.append(">\r");

    String cmdResponse = writeCommand(value.toString());
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setPlusX(" + plusX + ")");
    }
    if ((cmdResponse != null) && !cmdResponse.equals("<R:+X_OK>")) {
      throw new ImpactSensorUnexpectedResponseException("setPlusX(" + plusX + ")", cmdResponse);
    }
  } /* setPlusX() */

  /**
   * Sets the value of the threshold in +y direction, where plusY shoud be positive. Command string generated is something like
   * <code>&lt;SET+Y:180&gt;</code>.
   * @param plusY New threshold (lowest allowed washing tub deflection, should be positive).
   * @throws IllegalArgumentException if plusY < 0 or > 999.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public void setPlusY(final int plusY) throws IOException {
    StringBuffer value = new StringBuffer(String.valueOf(plusY));

    if ((plusY < 0) || (plusY > 999)) {
      throw new IllegalArgumentException("plusY should be > 0 and < 999, was " + plusY);
    }
    //add leading zeros if necessary (minimal 3 digits)
    while (value.length() < 3) {
      value.insert(0, '0');
    }

    value.insert(0, "<SET+Y:");
    value.append(">\r");

    String cmdResponse = writeCommand(value.toString());
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setPlusY(" + plusY + ")");
    }
    if ((cmdResponse != null) && !cmdResponse.equals("<R:+Y_OK>")) {
      throw new ImpactSensorUnexpectedResponseException("setPlusY(" + plusY + ")", cmdResponse);
    }
  } /* setPlusY() */

  /**
   * Sets the on-board crashsensor to the given state.
   * @param enabled if <code>true</code>, crashsensor will be turned on. If <code>false</code> crashsensor will be turned off.
   * @throws IOException If crashsensor state can't be set.
   */
  public void setSensorEnabled(boolean enabled) throws IOException {
    String cmdResponse = null;
    if (enabled) {
      cmdResponse = writeCommand("<CRASH_ON>\r", 1500);
    } else {
      cmdResponse = writeCommand("<CRASH_OFF>\r", 1500);
    }
    // A 1500 ms timeout is used. Any reply other than the matching "<R:CRASH_ON>" or
    // "<R:CRASH_OFF>" is rejected.
    cmdResponse = StringUtils.trim(cmdResponse);
    if ((cmdResponse == null) || cmdResponse.equals("")) {
      throw new ImpactSensorNoResponseException("setSensorEnabled(" + enabled + ")");
    }
    if ((enabled && !cmdResponse.equals("<R:CRASH_ON>")) || (!enabled && !cmdResponse.equals("<R:CRASH_OFF>"))) {
      throw new ImpactSensorUnexpectedResponseException("setSensorEnabled(" + enabled + ")", cmdResponse);
    }
    // Stored only after the sensor has confirmed the new state. A "<E:RESET>" uses this value to
    // restore crash detection.
    crashSensorEnabled = enabled;
  } /* setSensorEnabled() */

  /**
   * Sets the thresholds for x and y directions at once. Uses the commands setMinusX, setPlusX, setMinusY, setPlusY.
   * @param minusX see <code>setMinusX()</code>.
   * @param plusX see <code>setPlusX()</code>.
   * @param minusY see <code>setMinusY()</code>.
   * @param plusY see <code>setPlusY()</code>.
   * @see StreamingImpactSensorImpl#setMinusX(int)
   * @see StreamingImpactSensorImpl#setPlusX(int)
   * @see StreamingImpactSensorImpl#setMinusY(int)
   * @see StreamingImpactSensorImpl#setPlusY(int)
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public void setThreshold(final int minusX, final int plusX, final int minusY, final int plusY) throws IOException {
    // The four commands are sent one after another. If one fails, the thresholds already sent
    // remain applied on the sensor.
    setMinusX(minusX);
    setPlusX(plusX);
    setMinusY(minusY);
    setPlusY(plusY);
  } /* setThreshold() */

  /**
   * This will start the interface. It will start reading from the InputStream and it enables notification of listeners.
   */
  public synchronized void start() {
    // Reading starts first so that async messages are handled as soon as the queue and watcher
    // threads exist. Both threads are daemons and do not keep the JVM alive.
    startReading();
    /* start event & notifier queue */
    final Thread evtQThread = new Thread(DefaultThreadGroup.getSharedInstance(), new EventQueueRunner(), "eventQueue");
    evtQThread.setDaemon(true);
    evtQThread.start();

    startAliveWatcher();
  } /* start() */

  /**
   * Starts the AliveWatcher-Thread.
   */
  public void startAliveWatcher() {
    // Each call creates a new watcher whose clock starts now, so the first check grants a full
    // interval.
    aliveWatcher = new AliveWatcher(this, "aliveWatcher");
    aliveWatcher.setDaemon(true);
    aliveWatcher.start();
  } /* startAliveWatcher() */

  /**
   * This will stop the interface. This method will wait for the reader thread to die. You can safely close the opposite reader and writer
   * streams after this call.
   */
  public synchronized void stop() {
    // Ends any running getSleepForTest loop.
    stopTest = true;
    stopReading();

    // wakes up the blocked event queue thread
    eventQueue.add(new Runnable() {
      public void run() {}
    });

    stopAliveWatcher();
  } /* stop() */

  /**
   * Stops the <code>aliveWatcher</code> thread.
   */
  public void stopAliveWatcher() {
    aliveWatcher.setLastAlive(-1);
  }

  /**
   * Writes command to sensor and returns the sensors response.
   * @param cmd The sensor command, containing the command, e.g. <code>"&lt;GET-MR&gt;\r"</code>.
   * @return The response received from the sensor without the command echo.
   * @throws IOException If an I/O error is thrown by the protocol while doing the command.
   */
  public String writeCommand(final String cmd) throws IOException {
    return super.writeCommand(cmd);
  } /* writeCommand() */

  /**
   * Called by <code>startReading()</code> when an async response is received.
   * @param msg The received message, e.g. "&lt;E:ALIVE&gt;".
   */
  protected void asyncResponse(String msg) {
    msg = StringUtils.trim(msg);
    if (StringUtils.equals(msg, "<E:CRASH>")) {
      crashReceived();
    } else if (StringUtils.equals(msg, "<E:ALIVE>")) {
      // Records the time of the signal, then wakes the watcher so it rechecks immediately instead
      // of waiting out its interval.
      if (aliveWatcher != null) {
        aliveWatcher.setLastAlive(System.currentTimeMillis());
      } else {
        log.warn("asyncResponse() INF-1044: aliveWatcher not set");
      }
      synchronized (aliveLock) {
        aliveLock.notifyAll();
      }
    } else if (StringUtils.equals(msg, "<E:RESET>")) {
      log.trace("Unexpected restart of crashsensor");
      // The sensor loses its settings on reset. Crash detection is switched back on only if it was
      // last confirmed on through setSensorEnabled.
      if (crashSensorEnabled) {
        log.trace("Enable crashsensor again");
        try {
          setSensorEnabled(true);
        } catch (IOException ex) {
          log.error("asyncResponse() runs during sensorEnable into", ex);
        }
      }
    } else if (StringUtils.equals(msg, "<R:CANCEL>")) {
      log.trace("Couldn't receive crashsensor-data");
      crashReceived = false;
    } else if (log.isTraceEnabled()) {
      log.trace("asyncResponse() unkown async response: '" + msg + "'");
    }
  } /* asyncResponse() */

  /**
   * Called by startReading() when a message is read from the protocol.
   * @param line The line received.
   * @return True if it is an async response, false if it is a synchronous response.
   */
  protected boolean isAsyncResponse(String line) {
    line = StringUtils.trim(line);

    // "<R:CANCEL>" has the synchronous "<R:" prefix but is routed as asynchronous. This list must
    // stay in step with the branches in asyncResponse and with the <SEND> completion check. The
    // line must not be null, since trim returns null for null.
    return (line.startsWith("<E:") || StringUtils.equals(line, "<R:CANCEL>"));
  } /* isAsyncResponse() */

  /**
   * Called by startReading when a message is read from the protocol it determines, using the buffer, when the response received from the
   * protocol is sufficient, i.e. if it is complete.
   * @param command The current command.
   * @return True if the response is complete.
   * @throws IllegalStateException If the response buffer is not initialized, i.e. null.
   */
  protected boolean isResponseComplete(String command) throws IllegalStateException {
    command = StringUtils.trim(command);
    boolean ret;
    if (response == null) {
      throw new IllegalStateException("no response buffer found");
    }

    // Multi-line replies are judged complete by counting newlines. <OFFSET> must have exactly 2
    // and <GETALL> exactly 12. A reply with a different line count is never marked complete here.
    if (StringUtils.equalsIgnoreCase(command, "<OFFSET>")) {
      final int nlCount = StringUtils.countMatches(response.toString(), "\n");
      ret = (nlCount == 2);
    } else if (StringUtils.equalsIgnoreCase(command, "<GETALL>")) {
      final int nlCount = StringUtils.countMatches(response.toString(), "\n");
      ret = (nlCount == 12);
    } else if (StringUtils.equalsIgnoreCase(command, "<SEND>")) {
      final String resp = StringUtils.trim(response.toString());
      // A "\n" is prepended so that substringAfterLast always finds a separator. Without it, a
      // single-line response would yield an empty string instead of that line.
      final String last = StringUtils.trim(StringUtils.substringAfterLast("\n" + resp, "\n"));
      // A <SEND> transfer counts as complete only when its last line is an "<END...>" marker or
      // the sensor has cancelled. Partial crash data keeps the reader waiting until the 10000 ms
      // timeout used by the caller.
      ret = (last.startsWith("<END") && last.endsWith(">")) || resp.endsWith("<R:CANCEL>");
    } else {
      // Every other command is a single-line reply, so any received text completes it.
      ret = response.length() > 0;
    }

    return ret;
  } /* isResponseComplete() */

  /**
   * Notifies registered listeners and logs throws around notifications.
   * @param runner The runnable that is run once for each registered listener.
   */
  protected void notifyListeners(final NotifyRunner runner) {
    ImpactSensorListener listener;
    final Enumeration en = eventListeners.elements();
    while (en.hasMoreElements()) {
      listener = (ImpactSensorListener) en.nextElement();
      runner.listener = listener;
      // Each listener's failure is caught, so the remaining listeners are still notified. The same
      // runner object is reused, with its listener field reassigned before each call.
      try {
        runner.run();
      } catch (Throwable ex) {
        log.error("notifyListeners() runs into", ex);
      }
    }
  } /* notifyListeners() */

  /**
   * Called by <code>AliveWatcher</code> and checks if crashsensor is alive.
   * @throws ImpactSensorAliveTimeoutException If <true>CrashSensor</true> doesn't answer to a request.
   */
  private void checkAliveInterval(final long lastAlive) throws ImpactSensorAliveTimeoutException {
    // An interval of 0 disables the check. The watcher then waits on aliveLock without a timeout
    // and wakes only on alive signals.
    if (aliveInterval == 0) {
      return;
    }
    final long diff = System.currentTimeMillis() - lastAlive;
    // No timeout is raised while a crash transfer is in progress. During that time the sensor is
    // busy sending data and its alive signals may be delayed.
    if ((diff > aliveInterval) && !crashReceived) {
      throw new ImpactSensorAliveTimeoutException("crashsensor alive timeout (last alive was at: "
          + new SimpleDateFormat("d. M. yyyy - h:m:s:S").format(new Date(lastAlive)) + ")");
    }
  } /* checkAliveInterval() */

  /**
   * Contains all necessary code to handle crash data from sensor. 
   */
  private void crashReceived() {
    // Only one crash is processed at a time. The flag stays set until the queued transfer
    // finishes, and it also suppresses alive timeouts during that time.
    if (crashReceived) {
      log.warn("Crash received, but already working on another crash. Throwing away this crash!");
      return;
    }

    log.debug("Crash received");
    crashReceived = true;

    final Runnable runnable = new Runnable() {
      public void run() {

        String response = "";
        int[][] crashValues = null;
        // if values are invalid, try to receive the crash values again...
        for (int i = 0; crashValues == null && i < 3; i++) {
          try {
            // The long 10000 ms timeout allows for the multi-line crash block, which completes
            // only at its END line.
            response = writeCommand("<SEND>\r", 10000);
            // TODO check if and what to do when writeCommand throws an timeout exception what means no response
          } catch (final IOException ex) {
            log.error("Error while trying to get crash data", ex);
            continue;
          }
          try {
            crashValues = crashResponseToArray(response);
          } catch (final RuntimeException ex) {
            crashValues = null;
            log.error("Values were not valid!", ex);
          }
        }
        if (crashValues != null) {
          // device response looks like this: response="<X_142:N>\n   <X_96:J>\r\n   <Y_118:v>\n <Y_150:V>\n  <END:(n>\r"
          try {
            // Data transferred. Klicking in and sending data OK.
            final String ok = StringUtils.trim(writeCommand("<DATA_OK>\r", 2000));
            // Everything done. Try again for the next sensor event.
            crashReceived = false;
            if (!StringUtils.equals(ok, "<R:DATA_OK>")) {
              throw new ImpactSensorUnexpectedResponseException("asyncResponse(<E:CRASH>) - writeCommand(\"<DATA_OK>\r\")", ok);
            }
          } catch (final IOException ex) {
            crashReceived = false;
            log.error("crashReceived() runner runs during ACK data into ", ex);
          }

          // Listeners are notified with the validated values once the acknowledgement has been
          // attempted.
          final ImpactSensorEvent event = new ImpactSensorEvent(crashValues);
          final CrashNotifier notifier = new CrashNotifier();
          notifier.event = event;
          notifyListeners(notifier);
        }
        // Everything done. Try again for the next sensor event.
        crashReceived = false;
      } // run()
    };
    // The transfer runs on the eventQueue thread, so this method returns at once. Transfers and
    // listener calls are carried out one after another in arrival order.
    eventQueue.add(runnable);
  } /* crashReceived() */

  /**
   * Take the response returned from <code>writeCommand</code> and convert it to an integer array.
   * <p>
   * For example, response may look like this:
   * <code>response="<X_142:N>\n<X_96:J>\r\n<Y_118:v>\n<Y_150:V>\n<END:(n>\r"</code>
   * @param response The response returned from <code>writeCommand</code> via the COM port implementation.
   * @return Parsed response as an integer array.
   * @throws IllegalStateException TODO
   */
  private int[][] crashResponseToArray(final String response) throws IllegalStateException {
    final String[] strArray = StringUtils.split(response, '\n');
    final ArrayList xList = new ArrayList();
    final ArrayList yList = new ArrayList();

    for (int i = 0; i < strArray.length; i++) {
      final String line = StringUtils.trim(strArray[i]);
      // Lines other than X or Y data, such as the END marker, are ignored.
      if (line.startsWith("<X_")) {
        xList.add(getValidCrashSensorValue(line));
      } else if (line.startsWith("<Y_")) {
        yList.add(getValidCrashSensorValue(line));
      }
    }

    // ret[0] holds the x values and ret[1] the y values, each in the order received. An array is
    // empty if no line of that axis arrived.
    final int[][] ret = new int[2][];

    final int[] xArray = new int[xList.size()];
    int i = 0;
    for (final Iterator xIte = xList.iterator(); xIte.hasNext(); i++) {
      xArray[i] = Integer.parseInt(xIte.next().toString());
    }
    // The lists hold Integer objects, so converting through toString and parseInt keeps each value
    // unchanged.
    final int[] yArray = new int[yList.size()];
    i = 0;
    for (final Iterator yIte = yList.iterator(); yIte.hasNext(); i++) {
      yArray[i] = Integer.parseInt(yIte.next().toString());
    }

    ret[0] = xArray;
    ret[1] = yArray;

    return ret;
  } /* crashResponseToArray() */

  /**
   * Returns just the key from <code>&lt;GETALL&gt;</code>'s response.
   * @param response The response from the sensor.
   * @return The String representing the key.
   */
  private String getKey(String response) {
    // Status entries yield the text before the underscore, so "<R:CRASH_ON>" gives "CRASH". Other
    // entries yield the text before the colon, so "<MR:100>" gives "MR".
    if (response.startsWith("<R:")) {
      response = StringUtils.remove(response, "<R:");
      return StringUtils.substring(response, 0, StringUtils.indexOf(response, '_'));
    }
    response = StringUtils.remove(response, "<");
    return StringUtils.substring(response, 0, StringUtils.indexOf(response, ':'));
  } /* getKey() */
  
  /**
   * Provides sleeping for later test...
   */
  private void getSleepForTest() {
    // Sleeps at most 4800 × 100 ms = 480 s, ending early when stopTest is set or the thread is
    // interrupted.
    for (int i = 0; !stopTest && i < 4800; i++) {
      try {
        Thread.sleep(100);
      }
      catch(InterruptedException iex) {
        break;
      }
    }
  }

  /**
   * Checks if a crashsensor data line is valid e.g. line looks like: &lt;X_42:*&gt;
   * @param csData TODO
   * @return TODO The integer value of the detected line.
   * @throws NumberFormatException TODO
   * @throws IllegalStateException If checksum error is detected.
   */
  private Integer getValidCrashSensorValue(final String csData) throws IllegalStateException {
    Integer value;

    final int indexOfColon = StringUtils.indexOf(csData, ':');
    // The value is the text between the first colon and the first '>'. A non-numeric value makes
    // Integer.valueOf throw NumberFormatException, which the retry loop in crashReceived catches
    // as a RuntimeException.
    final String data = StringUtils.substring(csData, indexOfColon + 1, StringUtils.indexOf(csData, '>'));
    value = Integer.valueOf(data);
    // Index 3 skips the three-character prefix "<X_" or "<Y_". Both axes use prefixes of the same
    // length, so one offset serves both.
    final int checksum = Integer.parseInt(StringUtils.substring(csData, 3, indexOfColon));

    // Each data line carries its own check: the number between the "X_"/"Y_" prefix and the colon
    // must equal the value modulo 256. For example, "<X_44:300>" passes because 300 % 256 = 44. A
    // mismatch throws, and the caller then requests the whole crash block again.
    if (checksum != (value.intValue() % 256)) {
      throw new IllegalStateException("Checksum doesn't match: " + csData);
    }

    return value;
  } /* getValidCrashSensorValue() */

  /**
   * Gets the value of a command which is e.g. R:CRASH_ON.
   * @param response The value part of <code>&lt;GETALL&gt;</code>'s response.
   * @return A <code>Boolean</code> object (if response contained R-values), a <code>String</code> object (firmware) or an
   *         <code>Integer</code> object.
   * @throws NumberFormatException TODO
   */
  private Object getValue(final String response) throws NumberFormatException {
    if (response.startsWith("<R:")) {
      // Any status entry ending in "ON>" is true and all others are false. For example,
      // "<R:LED_OFF>" gives FALSE.
      return response.endsWith("ON>") ? Boolean.TRUE : Boolean.FALSE;
    } else if (response.startsWith("<FW:")) {
      String value = response;
      value = StringUtils.trim(value);
      // Everything after the first colon is kept, so "<FW:STREAMING_440500>" gives
      // "STREAMING_440500".
      value = StringUtils.substring(value, StringUtils.indexOf(value, ':') + 1, value.length());
      value = StringUtils.remove(value, ">");
      return value;
    }

    Integer value = new Integer(-1);
    String valueString = response;
    valueString = StringUtils.trim(valueString);
    // The number after the first colon is taken, so "<-X:200>" gives 200. The sign in the key does
    // not affect the value.
    valueString = StringUtils.substring(valueString, StringUtils.indexOf(valueString, ':') + 1, valueString.length());
    valueString = StringUtils.remove(valueString, ">");

    value = Integer.valueOf(valueString);
    return value;
  } /* getValue() */

  /**
   * Thread to watch the alive signal send from the crash sensor.
   */
  static class AliveWatcher extends Thread {
    /** the time when the last "alive" signal arrived from crash sensor. */
    private long lastAlive;
    /** retrieve alive signals from sensor.*/
    private final StreamingImpactSensorImpl sensor;

    /** 
     * Creates an unnamed thread. 
     * @param impl The sensor to watch
     */
    public AliveWatcher(final StreamingImpactSensorImpl impl) {
      super();
      sensor = impl;
      lastAlive = System.currentTimeMillis();
    }

    /** 
     * Creates a named thread. 
     * @param impl The sensor to watch
     * @param name The thread name
     */
    public AliveWatcher(final StreamingImpactSensorImpl impl, final String name) {
      super(name);
      sensor = impl;
      lastAlive = System.currentTimeMillis();
    }

    /** Waits for alive signals from impact sensor. */
    public void run() {
      // A lastAlive of -1 is the stop marker set by stopAliveWatcher. The thread notices it only
      // after the current wait returns, which can take up to aliveInterval ms.
      while (lastAlive != -1) {
        synchronized (sensor.aliveLock) {
          try {
            // Returns either after aliveInterval ms or as soon as asyncResponse signals
            // "<E:ALIVE>". The timeout check below runs in both cases.
            sensor.aliveLock.wait(sensor.aliveInterval);

            // check aliveInterval and throw exception if there was a timeout
            sensor.checkAliveInterval(lastAlive);
            // no timeout exception and therefore we are alive...
            log.debug("CrashSensor is alive");
            // The counter counts only consecutive misses, so one good check clears it.
            sensor.aliveTimeoutCounter = 0;
          } catch (final Throwable ex) {
            // If the stop marker was set during the wait, the exception is treated as the end of
            // watching rather than as a sensor failure.
            if (lastAlive == -1) {
              log.warn("aliveWatcher stopped, cause:", ex);
              sensor.stopAliveWatcher();
            } else {
              sensor.aliveTimeoutCounter++;
              // Misses one to three report a connection problem. From the fourth consecutive miss
              // on, every further miss reports a sensor error, until an alive signal resets the
              // counter to 0.
              if ((sensor.aliveTimeoutCounter > 3) && (lastAlive != -1)) {
                log.error("CrashSensor is NOT alive! Rebooting infoman...", ex);
                final SensorErrorNotifier notifier = sensor.new SensorErrorNotifier();
                notifier.ex = ex;
                sensor.notifyListeners(notifier);
              } else {
                // try to re-start timeoutcounter
                log.error("CrashSensor is NOT alive! (timeouts till rebooting: " + sensor.aliveTimeoutCounter + "/3)", ex);
                log.error("Try to reinit...");
                final SensorConnProbNotifier notifier = sensor.new SensorConnProbNotifier();
                notifier.ex = ex;
                sensor.notifyListeners(notifier);
              }
              if (lastAlive != -1) {
                // Restarting the clock gives the sensor a full new interval before the next miss
                // is counted. For example, with aliveInterval 90000, the next timeout can come no
                // sooner than 90 s later.
                setLastAlive(System.currentTimeMillis());
              }
            }
          }
        }
      }
    } /* run() */

    /**
     * Sets the last alive time-stamp.
     * @param lastAlive the time when the last "alive" signal arrived from crash sensor.
     */
    public void setLastAlive(final long lastAlive) {
      this.lastAlive = lastAlive;
    }
  } /* AliveWatcher */

  //------------------------------------------
  //--- M I T A R B E I T E R   K L A S S E N
  //------------------------------------------

  /**
   * Abstract Runnable class for notifications.
   */
  protected abstract class NotifyRunner implements Runnable {
    /** the listener that will be notified from this Runnable object. */
    protected ImpactSensorListener listener; 
  } /* class NotifyRunner */
  
  /**
   * Runnable class for event queue.
   */
  class EventQueueRunner implements Runnable {
    /** Doing the event queue work. */
    public void run() {
      // Ends once reading has been stopped, after the current blocking remove() returns.
      while (!stopReading) {
        try {
          final Runnable runnable = (Runnable)eventQueue.remove();

          // The buffer accepts only Runnable instances, so the cast cannot fail. remove() blocks
          // until a task is available.
          if (runnable != null) {
            runnable.run();
          }
        } catch (Throwable ex) {
          // Each task's failure is logged and the loop continues, so one failing task does not end
          // event delivery.
          log.error("EventQueue runs into", ex);
        }
      }
    }
  } /* class EventQueueRunner */

  /**
   * Runnable class for crash event notificator.
   */
  class CrashNotifier extends NotifyRunner {
    /** a sensor event. */
    protected ImpactSensorEvent event;
    /** Notifies about sensor event. */
    public void run() {
      listener.impact(event);
    }
  } /* class CrashNotifier */

  /**
   * Runnable class for sensor error notificator.
   */
  class SensorErrorNotifier extends NotifyRunner {
    /** the thrown exception. */
    protected Throwable ex;
    /** Notifies about sensor error. */
    public void run() {
      listener.impactSensorError(ex);
    }
  } /* class SensorErrorNotifier */

  /**
   * Runnable class for sensor connection problem notificator.
   */
  class SensorConnProbNotifier extends NotifyRunner {
    /** the thrown exception. */
    protected Throwable ex;
    /** Notifies about sensor connection problem. */
    public void run() {
      listener.impactSensorConnectionProblem(ex);
    }
  } /* class SensorConnProbNotifier */
} // StreamingImpactSensorImpl
