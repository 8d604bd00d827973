package de.seldelia.infoman.io.lcd.m100.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.M100Component;
import de.seldelia.infoman.io.lcd.m100.M100ControlIdNotFoundException;
import de.seldelia.infoman.io.lcd.m100.M100Event;
import de.seldelia.infoman.io.lcd.m100.M100EventListener;
import de.seldelia.infoman.io.lcd.m100.M100Exception;
import de.seldelia.infoman.io.lcd.m100.event.M100InitEvent;
import de.seldelia.infoman.io.lcd.m100.event.M100KeyPressedEvent;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.io.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.UnboundedFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the SerialProtocol for the M100 API.
 */
public class M100SerialProtocol extends BinaryProtocolImpl implements M100 {
    /**
     * Frame layout: STX, 16-bit little-endian length, four header bytes, message id, payload type,
     * payload, checksum, ETX. Commands are resent on a non-ACK answer. Unsolicited display packets
     * are acknowledged and turned into events.
     */
    private static final Log log = LogFactory.getLog(M100SerialProtocol.class);

    /**
     * The data packet from a Computer (Host) to the Display is called Computer Packet.
     * The data packet from the Display to the Computer (Host) is called Display Packet
     */
    protected static final byte DIRECTION_TO_SERVER = 0x14;
    /**
     * The same values appear as the last header byte (index 6): 0x14 in every frame from
     * createCommand, 0x0A in sendAck.
     */
    protected static final byte DIRECTION_TO_CLIENT = 0x0A;

    /**
     * packet structure control bytes
     */
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
	/**
	 * Every payload built in this class ends with this byte.
	 */
	private static final byte DELIMITER = (byte)0xFE;

    /**
     * maximum number of retries if command failed
     */
    private static final int SEND_RETRIES = 3;

    /**
     * start value of control id
     */
    private final static int CONTROL_ID_MIN_VALUE = 11;

    /**
     * maximum value of control id
     */
    private final static int CONTROL_ID_MAX_VALUE = 255;

    /**
     * packet payload type
     */
    protected final static byte PAYLOADTYPE_POS = 8;
    /**
     * The payload type sits at index 8, after STX, the two length bytes, the four header bytes and
     * the message id.
     */
    protected final static byte PAYLOAD_TYPE_ACK = 0x0B;
    protected final static byte PAYLOAD_TYPE_NACK = 0x0C;
    protected final static byte PAYLOAD_TYPE_GUI = 0x14;
    protected final static byte PAYLOAD_TYPE_CMD = 0x1E;
    protected final static byte PAYLOAD_TYPE_INQ = 0x28;
    protected final static byte PAYLOAD_TYPE_POPUP = 0x32;
    protected final static byte PAYLOAD_TYPE_CONFIGURATION = 0x3C;

    /**
     * physical dimensions of the display
     */
    private final static int X_COORDINATE_MIN = 0;
    private final static int Y_COORDINATE_MIN = 0;
    /**
     * 0xF0 x 0x40 is 240 x 64 pixels; checkCoordinate allows x 0..238 and y 0..62.
     */
    private final static int X_COORDINATE_MAX = 0xF0;
    private final static int Y_COORDINATE_MAX = 0x40;

    /**
     * maximum text length of a multiline label
     */
    private final static int MULTILINE_MAX_TEXT_LENGTH = 107;

    /**
     * the default value for retry interval if command failed
     */
    private static final int DEFAULT_COMMAND_RETRY_INTERVAL = 300;

    /**
     * buffer for events to be processed (if no listeners available - discard
     * such events)
     */
    private final Buffer eventQueue;

    /**
     * all listeners for events from the M100 Display Object
     */
    private final Collection eventListeners = new ArrayList();

    /**
     * the amount of milliseconds between retries if a command failed
     */
    private int commandRetryInterval = DEFAULT_COMMAND_RETRY_INTERVAL;

    /**
     * the next control id
     */
    private int controlId = CONTROL_ID_MIN_VALUE;

    /**
     * the next message id
     */
    private int messageId;

    /**
     * the number of retries if a command failed
     */
    private int sendRetries;

    /**
     * Standard initialization - create event queue and start the thread
     * delivering its events
     */
    public M100SerialProtocol() {
        super(log);
        // The queue is unbounded and blocking. remove() waits for an event, and add() rejects
        // anything that is not an M100Event with IllegalArgumentException.
        eventQueue = BufferUtils.blockingBuffer(
                BufferUtils.predicatedBuffer(new UnboundedFifoBuffer(), PredicateUtils.instanceofPredicate(M100Event.class)));

        // Listeners run on this thread rather than on the reader thread, so a listener may call
        // draw. On the reader thread, draw would block waiting for a reply that thread has to read
        // itself.
        Thread t = new Thread(DefaultThreadGroup.getSharedInstance(), new EventQueueRunner(), "M100 EventQueue");
        t.setDaemon(true);
        t.start();
    }

    public void addEventListener(M100EventListener listener) {
        synchronized (eventListeners) {
            // Adding the same listener twice has no effect.
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    public void clearDisplay() throws IOException {

        byte[] data = new byte[] { 0, 0x11, DELIMITER };
        byte[] byteCMD = createCommand(PAYLOAD_TYPE_GUI, data);

        writeToDisplay(byteCMD);
        log.trace("clearDisplay() done");
    }

    public void displayConfigurationScreen() throws IOException {
        writeCMD((byte) 5, (byte) 0);
    }

    public void draw(M100Component component) throws IOException {
    	component.draw(this);
    }


    public int drawLabel(int x, int y, int width, int height, String text) throws IOException {

        return drawLabel(x, y, width, height, text, getNextControlId(), 10);

    }

    public int drawLabel(int x, int y, int width, int height, String text, int id, int action) throws IOException {
        if (text == null) {
            throw new IllegalArgumentException("parameter text cannot be null");
        }

        // getBytes() uses the platform default charset; the lengths below are counted in bytes.
        byte[] displayText = text.getBytes();

        // 13 bytes before the text, plus a 0 terminator and DELIMITER. Example: "Hi" gives a
        // 17-byte payload and a 28-byte frame.
        byte[] data_cmd = new byte[15 + displayText.length];

        // Only x and y are range-checked; id, action, width and height are cast to a byte as
        // given.
        checkCoordinate(x, y);

        data_cmd[0] = 0;
        data_cmd[1] = 0x0B;
        data_cmd[2] = (byte) id;
        data_cmd[3] = (byte) action;

        data_cmd[4] = 0x0A;
        data_cmd[5] = (byte) x;

        data_cmd[6] = 0x0B;
        data_cmd[7] = (byte) y;

        data_cmd[8] = 0x10;
        data_cmd[9] = (byte) width;

        data_cmd[10] = 0x11;
        data_cmd[11] = (byte) height;

        data_cmd[12] = 0x0C;
        System.arraycopy(displayText, 0, data_cmd, 13, displayText.length);

        data_cmd[13 + displayText.length] = 0;
        data_cmd[14 + displayText.length] = DELIMITER;

        byte[] byteCMD = createCommand(PAYLOAD_TYPE_GUI, data_cmd);

        writeToDisplay(byteCMD);

        return id;
    }

    public int drawMultiLineLabel(int x, int y, int width, int height, String text, int id, int action) throws IOException {
        if (text == null) {
            throw new IllegalArgumentException("parameter text cannot be null");
        }
        int buflen = text.length();
        // Text beyond 107 is cut off, so the payload is at most 122 bytes.
        if (buflen > MULTILINE_MAX_TEXT_LENGTH) {
            buflen = MULTILINE_MAX_TEXT_LENGTH;
        }

        byte[] displayText = text.getBytes();

        byte[] data_cmd = new byte[15 + buflen];

        checkCoordinate(x, y);

        data_cmd[0] = 0;
        data_cmd[1] = 0x12;
        data_cmd[2] = (byte) id;
        data_cmd[3] = (byte) action;

        data_cmd[4] = 0x0A;
        data_cmd[5] = (byte) x;

        data_cmd[6] = 0x0B;
        data_cmd[7] = (byte) y;

        data_cmd[8] = 0x10;
        data_cmd[9] = (byte) width;

        data_cmd[10] = 0x11;
        data_cmd[11] = (byte) height;

        data_cmd[12] = 0x0C;
        System.arraycopy(displayText, 0, data_cmd, 13, buflen);

        data_cmd[13 + buflen] = 0;
        data_cmd[14 + buflen] = DELIMITER;

        byte[] byteCMD = createCommand(PAYLOAD_TYPE_GUI, data_cmd);

        writeToDisplay(byteCMD);

        return id;
    }

    public int drawMultiLineLabel(int x, int y, int width, int height, String text) throws IOException {
        return drawMultiLineLabel(x, y, width, height, text, getNextControlId(), 10);
    }

    public int drawText(int x, int y, String text) throws IOException {
        // Unlike drawLabel, this element has no width or height fields and always uses action
        // 0x0A. Each call uses up a control id.
        checkCoordinate(x, y);
        int id = getNextControlId();

        byte[] displayText = text.getBytes();

        byte[] data_cmd = new byte[11 + displayText.length];

        checkCoordinate(x, y);

        data_cmd[0] = 0;
        data_cmd[1] = 0x0E;
        data_cmd[2] = (byte) id;
        data_cmd[3] = 0x0A;

        data_cmd[4] = 0x0A;
        data_cmd[5] = (byte) x;

        data_cmd[6] = 0x0B;
        data_cmd[7] = (byte) y;

        data_cmd[8] = 0x0C;
        System.arraycopy(displayText, 0, data_cmd, 9, displayText.length);

        data_cmd[9 + displayText.length] = 0;
        data_cmd[10 + displayText.length] = DELIMITER;

        byte[] byteCMD = createCommand(PAYLOAD_TYPE_GUI, data_cmd);

        writeToDisplay(byteCMD);

        return id;
    }

    public void init(Properties configuration) {
    	// Values missing from the configuration fall back to the listed defaults.
    	commandRetryInterval = ConfigParserUtil.getInteger(configuration, "io.lcd.m100.commandRetryInterval", DEFAULT_COMMAND_RETRY_INTERVAL);
    	sendRetries = ConfigParserUtil.getInteger(configuration, "io.lcd.m100.nakRetry", SEND_RETRIES);
        setResponseTimeout(ConfigParserUtil.getLong(configuration, "io.lcd.m100.responseTimeout", 500L));
        setMaxTimeoutRetry(ConfigParserUtil.getInteger(configuration, "io.lcd.m100.maxTimeoutRetry", 0));
    }

    public void removeEventListener(M100EventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    public void reset() throws IOException {
        writeCMD((byte) 7, (byte) 0);
    }

    public void setBacklight(int backlight) throws IOException {
        if ((backlight < 0) || (backlight > 100)) {
            throw new IllegalArgumentException("backlight can only be within 0..100");
        }

        writeCMD((byte) 4, (byte) backlight);
    }

    public void setBuzzer(int frequency) throws IOException {
        if ((frequency < 1) || (frequency > 255)) {
            throw new IllegalArgumentException("frequency can only be within 1..255");
        }

        writeCMD((byte) 1, (byte) frequency);
    }

    public void setContrast(int contrast) throws IOException {
        if ((contrast < 0) || (contrast > 63)) {
            throw new IllegalArgumentException("contrast can only be within 0..63");
        }
        writeCMD((byte) 6, (byte) contrast);
    }

    public void setFontSize(int value) throws IOException {
        checkFONTargument(value);
        writeCONFIG((byte) 6, (byte) value);
    }

    public void setGreenLED(int value) throws IOException {
        checkLEDargument(value);
        writeCMD((byte) 2, (byte) value);
    }

    public void setKeypadClick(boolean enabled) throws IOException {
        int value = (enabled ? 0x01 : 0x00);
        writeCMD((byte) 8, (byte) value);
    }

    public void setRedLED(int value) throws IOException {
        checkLEDargument(value);
        writeCMD((byte) 3, (byte) value);
    }

    public void start() {
        startReading();
    }

    public void stop() {
        stopReading();
    }

    public int waitForKeyPressed(int[] expectedKeys) {
        // Each call waits on its own new monitor, so concurrent waiters do not wake each other.
        return waitForKeyPressed(expectedKeys, new Object());
    }

    public int waitForKeyPressed(final int[] expectedKeys, Object waitForKey) {
        return waitForKeyPressed(expectedKeys, waitForKey, -1);
    }

    public int waitForKeyPressed(final int[] expectedKeys, Object waitForKey, int timeout) {
        log.trace("waitForKeyPressed()");

        // Sorts the caller's array in place; the binarySearch below needs that order.
        Arrays.sort(expectedKeys);
        class KeyEventHandler implements M100EventListener {
            int key = -1;

            public void m100event(M100Event event) {
            }

            public void m100keyPressed(M100KeyPressedEvent event) {
                int index = Arrays.binarySearch(expectedKeys, event.getKey());
                if (index > -1) {
                    synchronized (waitForKey) {
                        key = event.getKey();
                        waitForKey.notifyAll();
                    }
                }
            }
        }
        // EventListener waiting for keys I don't want to ignore
        KeyEventHandler keyEventListener = new KeyEventHandler();

        try {
            // The listener is added while holding the monitor, so its notifyAll cannot run before
            // wait() releases it, and no key is lost.
            synchronized (waitForKey) {
                addEventListener(keyEventListener);
                // A timeout of zero or less waits without limit.
                if (timeout <= 0) {
                    waitForKey.wait();
                } else {
                    waitForKey.wait(timeout);
                }
            }

        } catch (InterruptedException ex) {
            log.debug("waitForKeyPressed runs into", ex);
            return -1;
        } finally {
            // always remove listener!
            removeEventListener(keyEventListener);
        }

        log.trace("waitForKeyPressed() - done");
        // Stays -1 unless an expected key arrived. A timeout or a wakeup without a key both return
        // -1.
        return keyEventListener.key;
    }

    public void writeCMD(byte cmdType, byte cmdValue) throws IOException {
        byte[] data_cmd = new byte[] { cmdType, cmdValue, DELIMITER };
        byte[] byteCMD = createCommand(PAYLOAD_TYPE_CMD, data_cmd);
        writeToDisplay(byteCMD);
    }

    public void writeCONFIG(byte cmdType, byte cmdValue) throws IOException {
        byte[] data_cmd = new byte[] { cmdType, cmdValue, DELIMITER };
        byte[] byteCMD = createCommand(PAYLOAD_TYPE_CONFIGURATION, data_cmd);
        writeToDisplay(byteCMD);
    }

    protected void asyncResponse(byte[] msg) {
        log.trace("asyncResponse");

        // Runs on the reader thread. Every unsolicited packet is acknowledged before its event is
        // queued for EventQueueRunner.
        switch (msg[PAYLOADTYPE_POS]) {
            case PAYLOAD_TYPE_GUI:// ACK zu GUI
                // The key code is the second payload byte (index 10), read as a signed byte.
                int keyPressed = msg[10];
                sendAck();
                eventQueue.add(new M100KeyPressedEvent(keyPressed));
                break;
            case PAYLOAD_TYPE_INQ:// MB-Startup
                sendAck();
            	eventQueue.add(new M100InitEvent());
                break;
            default:
            	sendAck();
                break;
        }
    }

    /**
     * Calculate the checksum of a datagram: the XOR of all bytes from index 3
     * up to the end of the payload.
     * Layout: STX, length low byte, length high byte, four header bytes,
     * message id, payload type, payload, checksum, ETX.
     *
     * @param datagram
     *            byte[]
     * @return byte
     */
    protected byte calculateChecksum(byte[] datagram) {
        // Example: clearDisplay has a 3-byte payload and length 9, so bytes 3..11 are XORed. The
        // checksum goes to index 12 and ETX to 13.
        byte checksum = 0;
        int datagramLength = 0;

        // The length is stored low byte first at index 1, high byte at index 2.
        datagramLength |= datagram[2];
        datagramLength = (short) (datagramLength << 8);
        datagramLength |= ByteUtils.byte2int(datagram[1]);
        // + 03 to compensate STX and the two length bytes
        datagramLength += 3;

        for (int i = 3; i < datagramLength; i++) {
            checksum ^= datagram[i];
        }

        return checksum;
    }

    /**
     * Check if the device answered a M100 request with an ACK
     *
     * @param answer
     *            byte[]
     */
    protected boolean checkAnswerAck(byte[] answer) {
        String message = "No Errorcode known";

        // Anything but an ACK payload type counts as failure, a NACK included.
        if (answer[PAYLOADTYPE_POS] == PAYLOAD_TYPE_ACK) {
            if (log.isTraceEnabled()) {
                log.trace("Answer from device was ACK!");
            }
            return true;
        }

        return false;
    }

    /**
     * Check if the coordinate you are going to use is out of the display range
     *
     * @param x
     *            int
     * @param y
     *            int
     * @throws IllegalArgumentException
     */
    protected void checkCoordinate(int x, int y) throws IllegalArgumentException {
        if ((x > (X_COORDINATE_MAX - 2)) || (x < X_COORDINATE_MIN)) {
            throw new IllegalArgumentException("X-Coordinate out of range " + x);
        }

        if ((y > (Y_COORDINATE_MAX - 2)) || (y < Y_COORDINATE_MIN)) {
            throw new IllegalArgumentException("Y-Coordinate out of range " + y);
        }
    }

    /**
     * Check if the font argument you provide is valid
     *
     * @param value
     *            int
     * @throws IllegalArgumentException
     */
    protected void checkFONTargument(int value) throws IllegalArgumentException {
        switch (value) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
                // ok
                break;
            default:
                throw new IllegalArgumentException("FONT parameter can only be 0,1,3,4,5,7,8,9,11");
        }
    }

    /**
     * Check if the LED Argument you provide is valid
     *
     * @param value
     *            int
     * @throws IllegalArgumentException
     */
    protected void checkLEDargument(int value) throws IllegalArgumentException {
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 4:
                // ok!
                break;
            default:
                throw new IllegalArgumentException("LED parameter can only be 0,1,2,4");
        }
    }

    /**
     * Create a command that can be sent via the serial interface
     * Layout: STX, length low byte, length high byte, four header bytes,
     * message id, payload type, payload, checksum, ETX.
     *
     * @param payloadType
     *            byte
     * @param payloadData
     *            byte[]
     * @return byte[]
     */
    protected byte[] createCommand(byte payloadType, byte[] payloadData) {

        // 11 framing bytes: STX, two length bytes, four header bytes, message id, payload type,
        // checksum, ETX.
        byte[] byteCMD = new byte[11 + payloadData.length];
        int i = 0;
        // data length is the payload length plus 6 header bytes
        // (4 header bytes + ID + PayT)
        int dataLength = 6 + payloadData.length;

        // prepare byte[] (value to byte)
        byteCMD[i++] = STX;
        // Little-endian, low byte first.
        byteCMD[i++] = (byte) (dataLength & 0xFF);

        dataLength >>>= 8;
        byteCMD[i++] = (byte) dataLength;
        byteCMD[i++] = 0x01;
        byteCMD[i++] = 0x01;
        byteCMD[i++] = 0x01;
        byteCMD[i++] = 0x14;
        byteCMD[i++] = (byte) getNextMessageId();
        byteCMD[i++] = payloadType;

        System.arraycopy(payloadData, 0, byteCMD, i, payloadData.length);
        i += payloadData.length;

        // Must come after the length bytes and payload are in place, since calculateChecksum reads
        // the length from the frame itself.
        byteCMD[i++] = calculateChecksum(byteCMD);
        byteCMD[i++] = ETX;
        return byteCMD;
    }

    /**
     * get error code from answer
     *
     * @param answer
     *            byte[]
     * @return int
     */
    protected int getErrorCode(byte[] answer) {
        if (answer[PAYLOADTYPE_POS] == PAYLOAD_TYPE_ACK) {
            return 0;
        }

        // For a non-ACK answer, the error code is the first payload byte, index 9.
        return answer[PAYLOADTYPE_POS + 1];
    }

    /**
     * get the next control id
     *
     * @return int
     */
    protected synchronized int getNextControlId() {
        // once the maximum value is reached, it is returned for every further call
        int id = controlId++;
        // Ids run 11, 12, ... 255. The 245th call returns 255, and so does every call after it.
        if (id >= CONTROL_ID_MAX_VALUE) {
            controlId = CONTROL_ID_MAX_VALUE;
        }
        return id;
    }

    /**
     * get the next message id
     *
     * @return int
     */
    protected synchronized int getNextMessageId() {
        // starts again at 0 after passing 0xFF
        int id = messageId++;
        if (id > 0xFF) {
            messageId = 0;
        }
        return id;
    }

    /**
     * search for the index of the ETX byte ending a datagram in an array
     *
     * @param buffer
     *            byte[]
     * @param datagramStartIndex
     *            int start index of datagram
     * @param endindex
     *            int end index of part to analyse
     * @return int the index of the ETX byte, -1 if no ETX is at the expected
     *         position, -2 if the datagram is incomplete
     */
    protected int indexOfDatagramEnd(byte[] buffer, int datagramStartIndex, int endindex)
    {
      int datagrammLength = 0;
      int checkPart = endindex - datagramStartIndex;

      // Needs more than 3 bytes to read the length at start+1 (low) and start+2 (high).
      if (checkPart > 3){
          datagrammLength |= buffer[datagramStartIndex+2];
          datagrammLength = datagrammLength << 8;
          datagrammLength |= buffer[datagramStartIndex+1];

          if (checkPart >= (datagrammLength+4))
          {
             // ETX follows STX, two length bytes, the length's worth of bytes and the checksum, so
             // it sits at start + length + 4. Example: the 11-byte ACK frame has length 6 and its
             // ETX at start + 10.
             int datagrammEnd = datagramStartIndex + datagrammLength + 4;
             if (buffer[datagrammEnd] == ETX)
                return datagrammEnd;
             else
                return -1;
          }
        // only a part of the datagram was received
      }
      return -2;
    }

    /**
     * search for the index of the first START byte in an array
     *
     * @param buffer
     *            byte[]
     * @param offset
     *            int start index
     * @param endindex
     *            int end index
     * @return int -1 if nothing found, the index if found
     */
    protected int indexOfDatagramStart(byte[] buffer, int offset, int endindex){
          // endindex is inclusive here.
          for (int i = offset; i <= endindex; i++)
          {
             if (buffer[i] == STX)
                return i;
          }
          return -1;
    }

    /**
     * is asynchron response
     *
     * @param data
     *            byte[]
     * @return boolean if true - asynchron response
     */
    protected boolean isAsyncResponse(byte[] data) {
        // Startup inquiries and GUI packets (key presses) arrive unasked from the display and are
        // kept away from a waiting command.
        if ((data[PAYLOADTYPE_POS] == PAYLOAD_TYPE_INQ) || (data[PAYLOADTYPE_POS] == PAYLOAD_TYPE_GUI)) {
            return true;
        }

        return false;
    }

    /**
     * is response complete (PC: which bytes form a response from Display)
     *
     * @param cmd
     *            byte[]
     * @param out
     *            ByteArrayOutputStream
     * @return boolean
     * @throws IllegalStateException
     */
    protected boolean isResponseComplete(byte[] cmd, ByteArrayOutputStream out) throws IllegalStateException {
        byte[] answer = out.toByteArray();

        int datagrammLength = 0;

        // The two length bytes must be present first, then the whole frame with STX at 0 and ETX
        // at length + 4.
        if (answer.length < 3) return false;

        datagrammLength |= answer[2];
        datagrammLength = datagrammLength << 8;
        datagrammLength |= answer[1];

        if (answer.length <= datagrammLength + 4) return false;

        if ((answer[0] == STX) && (answer[datagrammLength + 4] == ETX))
           return true;
        else
           return false;
    }

    /**
     * send an ACK to the display
     */
    protected void sendAck() {
        try {
            // 11-byte frame with length 6 and no payload, 0x0A as the last header byte and payload
            // type ACK at index 8. Index 9 receives the checksum.
            byte[] ackTel = { STX, 0x06, 0x00, 0x01, 0x01, 0x01, 0x0A, 0x01, 0x0B, 0x00, ETX};
            byte checksum = 0;

            for (int i = 3; i < ackTel[1]; i++) {
                checksum ^= ackTel[i];
            }
            ackTel[9] = checksum;

            // The display does not answer an ACK, and this runs on the reader thread, so no reply
            // is awaited.
            writeCommandWithoutResponse(ackTel);
        } catch (IOException ex) {
            // A failed ACK is only logged.
            log.error("sendAck() runs into", ex);
        }
    }

    /**
     * send command to device
     * command is sent again up to sendRetries times if the device does not answer with an ACK
     *
     * @param cmd
     *            byte[]
     * @throws IOException
     */
    private void writeToDisplay(byte[] cmd) throws IOException {
        // Up to sendRetries + 1 attempts, spaced commandRetryInterval ms apart, and an exception
        // from writeCommand ends the loop at once. sendRetries stays 0 until init is called, so by
        // default only one attempt is made.
        int answerCounter = 0;
        byte[] answer = new byte[0];

        do {
            try {
                if (answerCounter > 0) {
                    // give device some time to recover
                    Thread.sleep(commandRetryInterval);
                }
                answer = writeCommand(cmd);

                ++answerCounter;
            } catch (InterruptedException ex) {
                // An interrupted sleep is logged and the same attempt is repeated without being
                // counted.
                log.error("writeToDisplay() runs into", ex);
            }
            // retry until we have success or max retry count reached
        } while ((!checkAnswerAck(answer) && (answerCounter <= sendRetries)));

        if (!checkAnswerAck(answer)) {
            int errCode = getErrorCode(answer);
            // Error code 21 gets its own exception type.
            if (errCode == 21) {
                throw new M100ControlIdNotFoundException(cmd, answer);
            }

            throw new M100Exception(cmd, answer, getErrorCode(answer));
        }
    }

    /**
     * Delivers queued events to listeners one at a time on the "M100 EventQueue" thread.
     */
    class EventQueueRunner implements Runnable {
        private final Log log = LogFactory.getLog(M100SerialProtocol.EventQueueRunner.class);

        public void run() {
            M100Event event;
            Object[] listeners;

            while (true) {
                log.trace("wait for event");

                event = (M100Event) eventQueue.remove();

                log.trace("handle event");
                synchronized (eventListeners) {
                    // The list is copied under the lock, so listeners can be added or removed
                    // during delivery. waitForKeyPressed does this from other threads.
                    listeners = eventListeners.toArray();
                }

                log.trace("notify listeners");
                for (int i = 0; i < listeners.length; i++) {
                    try {
                        if (event instanceof M100KeyPressedEvent) {
                            ((M100EventListener) listeners[i]).m100keyPressed((M100KeyPressedEvent) event);
                        } else {
                            ((M100EventListener) listeners[i]).m100event(event);
                        }
                    } catch (Exception ex) {
                        // A failing listener is logged, and the others still receive the event;
                        // the thread keeps running.
                        log.error("runs into", ex);
                    }
                }
            }
        }
    }

}
