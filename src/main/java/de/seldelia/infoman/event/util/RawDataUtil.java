/*
 * Reads and writes big-endian integers and single bits in a byte array held by the instance.
 * setRawData must be called before any accessor, and every accessor indexes straight into that
 * array.
 */
package de.seldelia.infoman.event.util;

import de.seldelia.util.io.ByteUtils;

public class RawDataUtil {
    private final static int BIT_COUNT = 8;

    private byte[] rawData;

    public byte[] getRawData() {
        return rawData;
    }

    public int getSignedIntegerFromBytes(int startByteIndex) {
        int value = 0;
        // The top byte is shifted without byte2int; shifting by 24 leaves its sign in bit 31, so
        // the result is the two's-complement value.
        value |= rawData[startByteIndex] << 24;
        value |= (ByteUtils.byte2int(rawData[startByteIndex + 1])) << 16;
        value |= (ByteUtils.byte2int(rawData[startByteIndex + 2])) << 8;
        value |= (ByteUtils.byte2int(rawData[startByteIndex + 3])) << 0;
        return value;
    }

    public int getUnsignedIntegerFromBytes(int startByteIndex, int length) {
        checkUnsignedIntegerSize(length);

        int value = 0;
        int byteIndex = 0;

        // Walks from the last byte backwards, so the last byte is least significant: bytes 0x01,
        // 0x02 with length 2 give (0x01 << 8) | 0x02 = 258.
        for (int index = length - 1; index >= 0; index--) {
            value |= ByteUtils.byte2int(rawData[startByteIndex + index]) << byteIndex;

            byteIndex += BIT_COUNT;
        }

        return value;
    }

    public boolean isBoolean(int byteIndex, int bitIndex) {
        // Bit 0 is the least significant bit of the byte.
        int mask = 0x01 << bitIndex;
        int value = ByteUtils.byte2int(rawData[byteIndex]);

        return (value & mask) > 0;
    }

    public void setBoolean(int byteIndex, int bitIndex, boolean value) {
        checkBitIndex(bitIndex);

        int mask = 0x01 << bitIndex;

        if (value) {
            rawData[byteIndex] = (byte)(ByteUtils.byte2int(rawData[byteIndex]) | mask);
        } else {
            rawData[byteIndex] = (byte)(ByteUtils.byte2int(rawData[byteIndex]) & ~mask);
        }
    }

    public void setRawData(byte[] rawData) {
        if (rawData == null) {
            throw new IllegalArgumentException("parameter rawData cannot be null");
        }

        // The array reference is stored as is, so the setters change the caller's array.
        this.rawData = rawData;
    }

    public void setSignedIntegerBytes(int startByteIndex, int value) {
        rawData[startByteIndex]     = (byte)((value >>> 24) & 0XFF);
        rawData[startByteIndex + 1] = (byte)((value >>> 16) & 0XFF);
        rawData[startByteIndex + 2] = (byte)((value >>> 8)  & 0XFF);
        rawData[startByteIndex + 3] = (byte)((value >>> 0)  & 0XFF);
    }

    public void setUnsignedIntegerBytes(int startByteIndex, int length, int value) {
        checkUnsignedIntegerSize(length);

        for (int index = length - 1; index >= 0; index--) {
            // Writes the low byte into the last position and then shifts right, so bits above
            // length * 8 are dropped: 258 with length 2 becomes 0x01, 0x02.
            rawData[startByteIndex + index] = (byte)(value & 0XFF);

            value >>= BIT_COUNT;
        }
    }

    protected void checkBitIndex(int bitIndex) {
        if ((bitIndex < 0) || (bitIndex > 7)) {
            throw new IllegalArgumentException("bit index out of range");
        }
    }

    protected void checkBitLength(int bitIndex, int length) {
        checkBitIndex(bitIndex);
        // For example, bitIndex 6 with length 3 leaves only 2 bits in the byte, so it throws.
        if ((BIT_COUNT - bitIndex) < length) {
            throw new IllegalArgumentException("Can't access bit fields over byte borders");
        }
    }

    protected void checkUnsignedIntegerSize(int length) {
        // A limit of 3 bytes keeps the value below 2^24, so it always fits in a non-negative int.
        if ((length < 1) || (length > 3)) {
            throw new IllegalArgumentException("signed integer must have a length of [1..3]");
        }
    }
}
