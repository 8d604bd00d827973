/*
 * Reassembles SiRF binary transport frames from a byte stream on its own thread. run first wakes
 * any thread waiting on this object's monitor, then repeatedly reads into a fixed buffer and asks
 * extractMessage for one complete frame. It passes that frame to createMessage, which checks
 * length and checksum before fireMessage logs it. buffer and offset are shared by these methods:
 * offset counts the valid bytes at the front of buffer, and each extractMessage path that keeps
 * bytes moves them to index 0. setInputStream must be called before the thread starts, and stop
 * ends the loop at its next check.
 */
package de.seldelia.infoman.gps.impl;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * implements SiRF Binary Protocol
 * <p>
 * parser for SiRF responses from SiRF Prozessor
 * </p>
 *
 */
public class SiRFResponseParser implements Runnable {

    private static final Log log = LogFactory.getLog(SiRFResponseParser.class);

    /**
     * max size of message 1023+16
     */
    private static final int BUFFER_SIZE = 1023 + 16;
    /**
     * A frame whose computed length exceeds this buffer is never extracted; see extractMessage.
     */
    protected final byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Number of valid bytes at the start of buffer and the index where the next read writes; it
     * stays between 0 and buffer.length.
     */
    protected int offset;

    /**
     * stream to read from
     */
    private InputStream inputStream;

    /**
     * Checked only at the top of the read loop, so a thread blocked in read stops only after that
     * read returns.
     */
    private boolean stop;

    public SiRFTransportMessage createMessage(byte[] message) {
        // Expected layout: start sequence, two-byte length, payload, two-byte checksum. Any end
        // sequence after the checksum is not examined here.
        if (message.length < SiRFTransportMessage.startSequence.length + 2) {
            throw new IllegalArgumentException("message too short");
        }
        // The length is big-endian, so bytes 0x01 then 0x02 give 258. Masking with 0xFF keeps
        // bytes above 0x7F from turning negative.
        int payloadSize = (message[SiRFTransportMessage.startSequence.length] & 0xFF) << 8;
        payloadSize += message[SiRFTransportMessage.startSequence.length + 1] & 0xFF;
        if (SiRFTransportMessage.startSequence.length + 2 + payloadSize + 2 > message.length) {
            throw new IllegalArgumentException("payload size invalid");
        }

        byte[] payload = new byte[payloadSize];
        System.arraycopy(message, SiRFTransportMessage.startSequence.length + 2, payload, 0, payloadSize);

        SiRFTransportMessage transportMessage = new SiRFTransportMessage(payload);
        // The checksum is recomputed from the copied payload and must equal the two bytes after
        // it. Any failure throws IllegalArgumentException, which run catches and logs.
        byte[] expectedChecksum = transportMessage.calculateChecksum();
        if (expectedChecksum[0] != message[SiRFTransportMessage.startSequence.length + 2 + payloadSize]
                || expectedChecksum[1] != message[SiRFTransportMessage.startSequence.length + 2 + payloadSize + 1]) {
            throw new IllegalArgumentException("checksum invalid");
        }

        return transportMessage;
    }

    public byte[] extractMessage() {
        int msgStartIndex = indexOf(SiRFTransportMessage.startSequence, offset);
        if (msgStartIndex < 0) {
            // With no start sequence buffered, the last L bytes (L being the start sequence
            // length) move to the front, so a start sequence split across two reads can still be
            // found. For example, with offset 100, bytes 100-L to 99 move to index 0 and offset
            // becomes L.
            int srcOffset = offset - SiRFTransportMessage.startSequence.length;
            // Fewer than L bytes are buffered, so offset drops to 0 and those bytes are discarded.
            if (srcOffset < 0) {
                srcOffset = 0;
                offset = srcOffset;
            } else {
                System.arraycopy(buffer, srcOffset, buffer, 0, SiRFTransportMessage.startSequence.length);
                offset = SiRFTransportMessage.startSequence.length;
            }
            return null;
        }
        int msgPayloadLength = getMsgLength(msgStartIndex, offset);
        // The length field is not fully buffered yet, so the frame start moves to index 0 and the
        // method waits for more data.
        if (msgPayloadLength < 0) {
            System.arraycopy(buffer, msgStartIndex, buffer, 0, offset - msgStartIndex);
            offset -= msgStartIndex;
            return null;
        }
        // Whole frame size: a 9-byte payload gives L + 2 + 9 + 2 + E, where E is the end sequence
        // length.
        int msgLength =
            SiRFTransportMessage.startSequence.length + 2 + msgPayloadLength + 2
                + SiRFTransportMessage.endSequence.length;
        // A frame that can never fit is treated as a false start. Only the first byte of the match
        // is dropped, so the next call searches from the following byte.
        if (msgLength > buffer.length) {
            int skipIndex = msgStartIndex + 1;
            System.arraycopy(buffer, skipIndex, buffer, 0, offset - skipIndex);
            offset -= skipIndex;
            return null;
        }
        int msgEndIndex = msgStartIndex + msgLength;
        // The frame is not complete yet; the same compaction applies as when the length was
        // missing.
        if (msgEndIndex > offset) {
            System.arraycopy(buffer, msgStartIndex, buffer, 0, offset - msgStartIndex);
            offset -= msgStartIndex;
            return null;
        }
        // Copies out one frame and shifts the following bytes to the front. Since run calls this
        // once per read, further complete frames wait until the next read.
        byte[] msg = new byte[msgLength];
        System.arraycopy(buffer, msgStartIndex, msg, 0, msgLength);
        System.arraycopy(buffer, msgEndIndex, buffer, 0, offset - msgEndIndex);
        offset -= msgEndIndex;

        return msg;
    }

    /**
     * Only writes the message to the trace log.
     */
    public void fireMessage(SiRFTransportMessage msg) {
        log.trace(msg);
    }

    public int getMsgLength(int fromIndex, int toIndex) {
        // Reads the big-endian length from the bytes at fromIndex+2 and fromIndex+3, returning -1
        // unless both lie below toIndex. For example, fromIndex 0 needs toIndex of at least 4.
        if (fromIndex + 3 < toIndex) {
            int payloadSize = (buffer[fromIndex + 2] & 0xFF) << 8;
            payloadSize += buffer[fromIndex + 3] & 0xFF;
            return payloadSize;
        }
        return -1;
    }

    /**
     * Locates each occurrence of the pattern's first byte below toIndex (clamped to buffer.length)
     * and tests the rest with patternMatch. A pattern cut off at toIndex does not count.
     */
    public int indexOf(byte[] pattern, int toIndex) {
        int startIndex = 0;
        int patternStartIndex;
        toIndex = toIndex < buffer.length ? toIndex : buffer.length;
        do {
            patternStartIndex = indexOf(buffer, pattern[0], startIndex, toIndex);
            if (patternStartIndex >= 0) {
                if (patternMatch(buffer, pattern, patternStartIndex, toIndex)) {
                    return patternStartIndex;
                }
                startIndex = patternStartIndex + 1;
            }
        } while (patternStartIndex > -1);
        // nothing found
        return -1;
    }

    /** {@inheritDoc} */
    public void run() {
        // already start to listener, so parent thread can go on
        synchronized (this) {
            // startBinaryReading starts this thread while holding this monitor and then waits on
            // it for up to 30 seconds. This block cannot enter until that wait releases the
            // monitor, so the notification is not lost.
            notifyAll();
        }

        while (!stop) {
            try {
                log.trace("offset: " + offset);
                // Fills the free tail of the buffer. When offset equals buffer.length the
                // requested length is 0, and by the InputStream contract read returns 0.
                int read = inputStream.read(buffer, offset, buffer.length - offset);
                log.trace("read: " + read);
                // A negative count means end of stream, which ends the thread.
                if (read < 0) {
                    break;
                }
                offset += read;
                log.trace("offset: " + offset);

                byte[] msg = extractMessage();
                if (msg != null) {
                    try {
                        SiRFTransportMessage transportMessage = createMessage(msg);
                        fireMessage(transportMessage);
                    } catch (IllegalArgumentException ex) {
                        log.error("runs into", ex);
                    }
                } else {
                    log.trace("go ahead");
                }
            } catch (Exception ex) {
                // Any other exception, such as an IOException from read, ends the loop.
                log.error("runs during parse response into", ex);
                break;
            }
        }
    }

    /**
     * @param inputStream - stream will used to read messages from
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void stop() {
        stop = true;
    }

    /**
     * Linear scan from fromIndex up to toIndex, clamped to arr.length; returns -1 if b is absent.
     */
    protected int indexOf(byte[] arr, byte b, int fromIndex, int toIndex) {
        toIndex = toIndex < arr.length ? toIndex : arr.length;
        for (int index = fromIndex; index < toIndex; index++) {
            if (arr[index] == b) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns true only when every pattern byte matches from startIndex onward. If more pattern
     * bytes remain but the next position reaches toIndex, the result is false.
     */
    protected boolean patternMatch(byte[] arr, byte[] pattern, int startIndex, int toIndex) {
        boolean match = false;
        boolean endReached = false;
        int index = 0;
        do {
            match = arr[startIndex + index] == pattern[index];
            index++;
            if (index < pattern.length && index <= arr.length) {
                if (startIndex + index >= toIndex) {
                    endReached = true;
                    match = false;
                }
            } else {
                endReached = true;
            }
        } while (match && !endReached);
        return match;
    }
}
