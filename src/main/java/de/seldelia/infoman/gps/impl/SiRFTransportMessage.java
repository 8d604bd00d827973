package de.seldelia.infoman.gps.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SiRF Binary protocol transport message<br>
 * 
 * <p>
 * A basic type that represents a valid SiRF binary transport message. With this class you can create a valid SiRF message like
 * for example<br>
 * <br>
 * <code>0xA0 0xA2 0x00 0x01 0x1C 0x00 0x1C 0xB0 0xB3</code>
 * <p>
 * <br>
 * 
 * above sequence would be created as follows:
 * 
 * <pre>
 * 
 * SiRFTransportMessage tmsg = new SiRFTransportMessage();
 * tmsg.setPayload(new byte[] { 0x1C });
 * OutputStream os = new FileOutputStream(&quot;C:\temp\message.bin&quot;);
 * os.write(tmsg.toByteArray());
 * os.close();
 * </pre>
 */
public class SiRFTransportMessage {
    /* common logging interface */
    private static final Log log = LogFactory.getLog(SiRFTransportMessage.class);

    /* start sequence for message detection */
    protected final static byte[] startSequence = { (byte) 0xA0, (byte) 0xA2 };

    /* end sequence for message detection */
    protected final static byte[] endSequence = { (byte) 0xB0, (byte) 0xB3 };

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

    /* payload of the message */
    private byte[] payload = null;

    /* convenience methods -------------------------------------------------- */

    /**
     * Calculates the checksum of the message payload
     * 
     * @return an array containing two bytes, which represent the checksum value of the message
     */
    public byte[] calculateChecksum() {
        if (payload == null) {
            return convertToByte(0, CHECKSUM_SIZE);
        }

        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] < 0) {
                sum += (256 + (int) payload[i]);
            } else {
                sum += (int) payload[i];
            }
        }

        /* ensure that the value is always in range of a 15 bit value */
        sum = sum & 0x7FFF;

        return convertToByte(sum, CHECKSUM_SIZE);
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
     * Checks if two objects of type <code>SiRFTranportMessage</code> are equal
     * 
     * @param obj
     *            Object to compare for.
     * 
     * @return <code>true</code>if the objects are equla, otherwise <code>false</code>.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SiRFTransportMessage)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        SiRFTransportMessage other = (SiRFTransportMessage) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.payload, other.payload);
        return equalsBuilder.isEquals();
    }

    /**
     * Returns the message payload
     * 
     * @return the state of payload
     */
    public byte[] getPayload() {
        if (payload == null) {
            return null;
        } else {
            byte[] copy = new byte[payload.length];
            System.arraycopy(payload, 0, copy, 0, payload.length);
            return copy;
        }
    }

    /**
     * Helper method to return the length of payload data
     * 
     * @return an byte array containing the length value
     */
    public byte[] getPayloadBinaryLength() {
        if (payload == null) {
            // return 2 byte with zero length
            return convertToByte(0, LENGTH_SIZE);
        }
        return convertToByte(payload.length & 0x7FFF, LENGTH_SIZE);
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
     * Set's the messages payload
     * 
     * @param payload
     *            the state to set
     */
    public void setPayload(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("parameter payload cannot be null");
        }
        if (payload.length > MAX_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("payload to long. maximum size: " + MAX_PAYLOAD_LENGTH);
        }
        this.payload = payload;
    }

    /**
     * Converts the SiRF message into an array of bytes, that can then be written to .bin or sent to a SiRF device
     * 
     * @return an array of bytes representing the SiRF message
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // write preamble
            output.write(startSequence);

            // write length information
            output.write(getPayloadBinaryLength());

            // write payload, if payload is present
            if (payload != null) {
                output.write(payload);
            }

            // write checksum
            output.write(calculateChecksum());

            // write end sequence
            output.write(endSequence);

            return output.toByteArray();
        } catch (IOException ex) {
            log.error("toByteArray() runs into", ex);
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
    public SiRFTransportMessage() {
        super();
    }

    /**
     * Constructor
     * 
     * @param payload
     *            payload of the message
     */
    public SiRFTransportMessage(byte[] payload) {
        this();
        this.setPayload(payload);
    }

}
