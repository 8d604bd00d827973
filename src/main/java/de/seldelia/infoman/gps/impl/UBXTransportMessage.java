package de.seldelia.infoman.gps.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UBX Binary protocol transport message<br>
 * 
 * <p>
 * A basic type that represents a valid UBX binary transport message. With this class you can create a valid UBX message like for
 * example<br>
 * <br>
 * <code>0xB5 0x62 0x06 0x16 0x02 0x00 0x00 0x00 0x1E 0x9A</code>
 * <p>
 * <br>
 * 
 * above sequence would be created as follows:
 * 
 * <pre>
 * 
 * UBXTransportMessage tmsg = new UBXTransportMessage();
 * tmsg.setPayload(new byte[] { 0x00 ,0x00 });
 * tmsg.setMessageId(new byte[] { 0x06, 0x16 });
 * OutputStream os = new FileOutputStream(&quot;C:\temp\message.bin&quot;);
 * os.write(tmsg.toByteArray());
 * os.close();
 * </pre>
 */
public class UBXTransportMessage {
    /* common logging interface */
    private static final Log log = LogFactory.getLog(UBXTransportMessage.class);

    /* start sequence for message detection */
    protected final static byte[] startSequence = { (byte) 0xB5, (byte) 0x62 };

    /* length of the length field */
    protected final static int LENGTH_SIZE = 2;

    /* length of the checksum field */
    protected final static int CHECKSUM_SIZE = 2;

    /* constant for maxium payload length */
    private static final int MAX_PAYLOAD_LENGTH = 0x03FE;

    /** constant for maximum checksum value */
    private static final int CHECKSUM_MAX = Integer.MAX_VALUE >> 16;

    /** constant for maximum length value */
    private static final int LENGTH_MAX = Integer.MAX_VALUE >> 16;

    /* the message id of the message */
    private byte[] messageId;

    /* payload of the message */
    private byte[] payload = null;

    /**
     * Calculates the checksum over message id, length and payload
     * 
     * @return an array containing two bytes, which represent the checksum value of the message
     */
    public byte[] calculateChecksum() {
        // The checksum covers message id (2 bytes), length (2 bytes, little-endian) and payload,
        // but not the start sequence.
        byte[] fieldsToCheckSum = new byte[4 + payload.length];

        // Copies exactly two id bytes; a shorter or null id throws here.
        System.arraycopy(this.getMessageId(), 0, fieldsToCheckSum, 0, 2);
        System.arraycopy(this.getPayloadBinaryLength(), 0, fieldsToCheckSum, 2, 2);
        System.arraycopy(payload, 0, fieldsToCheckSum, 4, payload.length);

        // 8-bit Fletcher sums; only the low byte of each is sent. For id 06 16, length 02 00 and
        // payload 00 00, ck_a runs 6, 28, 30, 30, 30, 30 = 0x1E and ck_b runs 6, 34, 64, 94, 124,
        // 154 = 0x9A. This matches the example in the class comment.
        int ck_a = 0;
        int ck_b = 0;
        for (int i = 0; i < fieldsToCheckSum.length; i++) {
            ck_a = ck_a + (fieldsToCheckSum[i] & 0xFF);
            ck_b = ck_b + ck_a;
        }

        byte[] byteCKA = convertToByte(ck_a, 1);
        byte[] byteCKB = convertToByte(ck_b, 1);

        byte[] checksum = new byte[2];
        System.arraycopy(byteCKA, 0, checksum, 0, 1);
        System.arraycopy(byteCKB, 0, checksum, 1, 1);

        return checksum;
    }

    /**
     * Converts a number of bytes in a byte data chunk. This method is used for all calculations that require the conversion between
     * integer and a variable number of bytes that are packed in an byte array
     * 
     * @param value
     *            Value to be converted.
     * @param numberOfBytes
     *            number of bytes to use
     * 
     * @return an byte array with size of <code>numberOfBytes</code>
     */
    public byte[] convertToByte(int value, int numberOfBytes) {
        // Bytes come out big-endian: convertToByte(0x0200, 2) gives {0x02, 0x00}. Bits above
        // numberOfBytes*8 are dropped, so convertToByte(0x11E, 1) gives {0x1E}.
        if ((value < 0) || (numberOfBytes < 0)) {
            throw new IllegalArgumentException("parameters cannot be less then zero");
        }

        byte[] data = new byte[numberOfBytes];
        for (int i = numberOfBytes - 1; i >= 0; i--) {
            int x = i * 8;
            int mask;
            mask = 0x000000FF << x;
            data[numberOfBytes - i - 1] = (byte) ((value & mask) >> x);
        }

        return data;
    }

    /**
     * Checks if two objects of type <code>UBXTranportMessage</code> are equal
     * 
     * @param obj
     *            Object to compare for.
     * 
     * @return <code>true</code>if the objects are equla, otherwise <code>false</code>.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the payload is compared; the message id takes no part in equality, and hashCode
        // uses the same field.
        if (!(obj instanceof UBXTransportMessage)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        UBXTransportMessage other = (UBXTransportMessage) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.payload, other.payload);
        return equalsBuilder.isEquals();
    }

    /**
     * Returns the message id
     * 
     * @return the state of messageId
     */
    public byte[] getMessageId() {
        return this.messageId;
    }

    /**
     * Returns the message payload
     * 
     * @return the state of payload
     */
    public byte[] getPayload() {
        if (this.payload == null) {
            return null;
        } else {
            // Returns a copy, so callers cannot change the stored payload through the result.
            byte[] copy = new byte[this.payload.length];
            System.arraycopy(this.payload, 0, copy, 0, this.payload.length);
            return copy;
        }
    }

    /**
     * Helper method to return the length of payload data
     * 
     * @return an byte array containing the length value
     */
    public byte[] getPayloadBinaryLength() {
        if (this.payload == null) {
            // return 2 byte with zero length
            return convertToByte(0, LENGTH_SIZE);
        }
        // UBX sends the length little-endian. For a 2-byte payload, reverseBytes(2) is 0x02000000,
        // >>> 16 gives 0x0200, and the big-endian conversion gives {0x02, 0x00}. setPayload
        // already limits the length to 1022, within the 0x7FFF mask.
        return convertToByte(Integer.reverseBytes(this.payload.length & 0x00007FFF) >>> 16, LENGTH_SIZE);
    }

    /**
     * Returns a hash code value for the object
     * 
     * @return a number useful as the object hash code
     */
    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(77, 83);
        hashCodeBuilder.append(this.payload);
        return hashCodeBuilder.toHashCode();
    }

    /**
     * Set's the message id
     * 
     * @param messageId
     *            the state to set
     */
    public void setMessageId(byte[] messageId) {
        this.messageId = messageId;
    }

    /**
     * Set's the messages payload
     * 
     * @param payload
     *            the state to set
     */
    public void setPayload(byte[] payload) {
        // The array is stored without copying, so later changes by the caller show up in the
        // message.
        if (payload == null) {
            throw new IllegalArgumentException("parameter payload cannot be null");
        }
        // 0x03FE is 1022 bytes.
        if (payload.length > MAX_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("payload to long. maximum size: " + MAX_PAYLOAD_LENGTH);
        }
        this.payload = payload;
    }

    /**
     * Converts the UBX message into an array of bytes, that can then be written to .bin or sent to a GPS device
     * 
     * @return an array of bytes representing the UBX message
     */
    public byte[] toByteArray() {
        // Layout: start sequence B5 62, message id, length, payload, checksum.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // write preamble
            output.write(startSequence);

            // write message id
            output.write(this.messageId);

            // write length information
            output.write(this.getPayloadBinaryLength());

            // write payload, if payload is present
            if (payload != null) {
                output.write(payload);
            }

            // write checksum
            output.write(this.calculateChecksum());

            return output.toByteArray();
        } catch (IOException ex) {
            log.error("toByteArray() runs into", ex);
            // write(byte[]) declares IOException through OutputStream. Here it is rethrown
            // unchecked so callers need no handler.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Generates a string representation of the object
     * 
     * @return a string
     */
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("payload", this.payload);
        return toStringBuilder.toString();
    }

    /**
     * Constructor
     * 
     */
    public UBXTransportMessage() {
        super();
    }

    /**
     * Constructor
     * 
     * @param payload
     *            payload of the message
     * @param messageId
     *            message id of the message
     */
    public UBXTransportMessage(byte[] payload, byte[] messageId) {
        this();
        // setPayload runs first, so a null or oversized payload throws before any id is stored.
        this.setPayload(payload);
        this.setMessageId(messageId);
    }

}
