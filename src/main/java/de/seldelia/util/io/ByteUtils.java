package de.seldelia.util.io;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class ByteUtils {
    public static final int BIG_ENDIAN = 0;
    public static final int LITTLE_ENDIAN = 1;
    private static final String HEX_DIGITS = "0123456789abcdef";

    private ByteUtils() {
    }

    /**
     * The result has the shorter length, so excess bytes of the longer array are dropped. The same
     * holds for or and xor.
     */
    public static byte[] and(byte[] arr1, byte[] arr2) {
        byte[] result = new byte[Math.min(arr1.length, arr2.length)];

        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) (arr1[index] & arr2[index]);
        }

        return result;
    }

    /**
     * Maps a signed byte to 0..255, for example -1 to 255.
     */
    public static int byte2int(byte b) {
        int i = b;

        if (i < 0) {
            i += 256;
        }

        return i;
    }

    public static int[] byte2int(byte[] b, int offset, int length) {
        int[] result = new int[length];
        int index = length - 1;

        // Fills from the end backwards. The result keeps the source order.
        for (int position = offset + length - 1; position >= offset; position--) {
            result[index--] = byte2int(b[position]);
        }

        return result;
    }

    public static int[] byte2int(byte[] b) {
        return byte2int(b, 0, b.length);
    }

    /**
     * converts array of byte to a integer value with given endianness
     *
     * @param b      given source bytes
     * @param offset given offset in byte[]
     * @param length given length (size in bytes) for integer
     * @param type   given endianness - ByteUtils.BIG_ENDIAN or ByteUtils.LITTLE_ENDIAN
     * @return converted value in int
     */
    public static int convertByte2int(byte[] b, int offset, int length, int type) {
        // Length 0 returns 0. With length 4 and a top byte of 0x80 or more, the shift reaches the
        // sign bit and the result is negative.
        if ((length < 0) || (length > 4)) {
            throw new IllegalArgumentException("parameter length out of range [0..4]");
        } else {
            int[] rawValues = byte2int(b, offset, length);
            int result = 0;

            // Example {0x12, 0x34}: little endian gives 0x3412 = 13330, and big endian gives
            // 0x1234 = 4660. Any type other than LITTLE_ENDIAN is read as big endian.
            if (type == ByteUtils.LITTLE_ENDIAN) { // littleEndian

                for (int index = 0; index < length; index++) {
                    result += (rawValues[index]) << (index * 8);
                }
            } else { // bigEndian (default)
                int byteIndex = 0;

                for (int index = length - 1; index >= 0; index--) {
                    result += (rawValues[index]) << (byteIndex * 8);
                    byteIndex++;
                }
            }

            return result;
        }
    }

    /**
     * Find specify byte in byte array and return number of occurrence
     *
     * @param bArray input byte array for search
     * @param b      byte for index search
     * @return number of occurrence
     */
    public static int countIndexOf(byte[] bArray, byte b) {
        if (bArray == null) {
            throw new UnsupportedOperationException("byte array can't be null");
        }

        int i = 0;

        for (int index = 0; index < bArray.length; index++) {
            if (bArray[index] == b) {
                i++;
            }
        }

        return i;
    }

    /**
     * Remove specified range from byte array
     *
     * @param bArray input byte array to cut
     * @param start  start position to cut
     * @param end    end position to cut (exclusive)
     * @return byte array without the range
     */
    public static byte[] cut(byte[] bArray, int start, int end) {
        if (bArray == null) {
            throw new UnsupportedOperationException("byte array can't be null");
        }

        // Accepted range is start >= 0 and end <= length, so start 0 is allowed. Example:
        // cut({1,2,3,4,5}, 1, 3) gives {1,4,5}.
        if ((start < 0) || (end > bArray.length)) {
            throw new UnsupportedOperationException("start have to be > 0 and end have to be < array length!");
        }

        byte[] newByteArray = new byte[bArray.length - (end - start)];

        int i = 0;

        for (int index = 0; index < bArray.length; index++) {
            if ((index < start) || (index >= end)) {
                newByteArray[i] = bArray[index];
                i++;
            }
        }

        return newByteArray;
    }

    /**
     * compare 2 byte arrays, return true, if both arrays have same value or both are null,
     * false if not. return false also if only one array is null.
     *
     * @param bArray1 byte[]
     * @param bArray2 byte[]
     * @return boolean
     */
    public static boolean equals(byte[] bArray1, byte[] bArray2) {
        if ((bArray1 == null) && (bArray2 == null)) {
            return true;
        } else {
            if ((bArray1 == null) || (bArray2 == null)) {
                return false;
            } else {
                if (bArray1.length != bArray2.length) {
                    return false;
                } else {
                    for (int index = 0; index < bArray1.length; index++) {
                        if (bArray1[index] != bArray2[index]) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Check whether bArray2 is in bArray1.
     *
     * @param bArray1 byte array to search in
     * @param bArray2 byte array to search in bArray1
     * @return if bArray2 is in bArray1, return true: if not: false
     */
    public static boolean includes(byte[] bArray1, byte[] bArray2) {
        // An empty bArray2 throws ArrayIndexOutOfBoundsException at bArray2[0].
        if ((bArray1 == null) || (bArray2 == null)) {
            throw new UnsupportedOperationException("byte array can't be null");
        }

        if (bArray1.length < bArray2.length) {
            return false;
        }

        int start = indexOf(bArray1, bArray2[0]);

        // Only positions holding bArray2's first byte are tried. The window stays inside bArray1,
        // and the next search starts one past the last candidate.
        while ((start >= 0) && (start <= bArray1.length - bArray2.length)) {
            int end = start + bArray2.length - 1;

            int length = end - start + 1;
            byte[] tmp = new byte[length];

            int i = 0;

            for (int index = start; index <= end; index++) {
                tmp[i] = bArray1[index];
                i++;
            }

            if (equals(tmp, bArray2)) {
                return true;
            }

            start = indexOf(bArray1, bArray2[0], start + 1);
        }

        return false;
    }

    /**
     * Find given Byte from start (0 Position)
     *
     * @param bArray byte[]
     * @param b      byte
     * @return int
     */
    public static int indexOf(byte[] bArray, byte b) {
        return indexOf(bArray, b, 0);
    }

    /**
     * Find given Byte From a special position
     *
     * @param bArray byte[]
     * @param b      byte
     * @param i      int
     * @return int
     */
    public static int indexOf(byte[] bArray, byte b, int i) {
        if (bArray == null) {
            throw new UnsupportedOperationException("byte array can't be null");
        }

        // The start index must lie in 0..length-1, so an empty array always throws. Returns -1
        // when the byte is absent.
        if ((i > bArray.length - 1) || (i < 0)) {
            throw new UnsupportedOperationException("search index must be less than byte array size and greater than 0");
        }

        for (int index = i; index < bArray.length; index++) {
            if (bArray[index] == b) {
                return index;
            }
        }

        return -1;
    }

    /**
     * method for converting array of int to array bytes.
     *
     * @param arr int values, each truncated to a byte
     * @return converted byte array
     */
    public static byte[] int2byte(int[] arr) {
        byte[] byteArray = new byte[arr.length];

        for (int index = 0; index < arr.length; index++) {
            // Keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
            byteArray[index] = (byte) arr[index];
        }

        return byteArray;
    }

    /**
     * Checks whether a given string is a hexadecimal digit
     *
     * @param hexDigit hexadecimal value, will be checked if it is a hexadecimal digit
     * @return true if <code>hexDigit</code> is a hexadecimal digit, otherwise false
     */
    public static boolean isHexDigit(String hexDigit) {
        // An empty string has no failing character and returns true.
        char[] hexDigitArray = hexDigit.toCharArray();

        for (int i = 0; i < hexDigitArray.length; i++) {
            if (Character.digit(hexDigitArray[i], 16) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merge 2 byte arrays.
     *
     * @param bArray1 before Byte[]
     * @param bArray2 after Byte[]
     * @return new byte[]
     */
    public static byte[] merge(byte[] bArray1, byte[] bArray2) {
        if ((bArray1 == null) && (bArray2 == null)) {
            throw new UnsupportedOperationException("Both byte arrays can't be null");
        }

        if ((bArray1 == null) || (bArray2 == null)) {
            if (bArray1 != null) {
                // The non-null array itself is returned, not a copy.
                return bArray1;
            }

            return bArray2;
        }

        int newLength = bArray1.length + bArray2.length;
        byte[] ret = new byte[newLength];
        int i;

        for (i = 0; i < bArray1.length; i++) {
            ret[i] = bArray1[i];
        }

        for (int j = 0; j < bArray2.length; j++) {
            ret[i] = bArray2[j];
            i++;
        }

        return ret;
    }

    public static byte[] not(byte[] arr) {
        byte[] result = new byte[arr.length];

        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) ~arr[index];
        }

        return result;
    }

    public static byte[] or(byte[] arr1, byte[] arr2) {
        byte[] result = new byte[Math.min(arr1.length, arr2.length)];

        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) (arr1[index] | arr2[index]);
        }

        return result;
    }

    public static byte[] parse(String data) {
        List datas = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(data);

        while (tokenizer.hasMoreTokens()) {
            // Tokens are whitespace-separated hex values truncated to a byte. "ff 1" gives {-1,
            // 1}, and "100" gives 0.
            datas.add(Integer.valueOf(tokenizer.nextToken(), 16));
        }

        byte[] dataArr = new byte[datas.size()];

        for (int index = 0; index < dataArr.length; index++) {
            dataArr[index] = ((Integer) datas.get(index)).byteValue();
        }

        return dataArr;
    }

    public static byte[] parseStringLine(String data) {
        List datas = new ArrayList();

        for (int strIndex = 0; strIndex < data.length(); strIndex += 2) {
            // Reads fixed pairs of hex characters. "0aFF" gives {10, -1}, and an odd length throws
            // StringIndexOutOfBoundsException.
            datas.add(Integer.valueOf(data.substring(strIndex, strIndex + 2), 16));
        }

        byte[] dataArr = new byte[datas.size()];

        for (int index = 0; index < dataArr.length; index++) {
            dataArr[index] = ((Integer) datas.get(index)).byteValue();
        }

        return dataArr;
    }

    /**
     * Split byte array by given delimiter
     *
     * @param bArray    byte array to split
     * @param delimiter delimiter to split
     * @return multidimensional byte array
     */
    public static byte[][] split(byte[] bArray, byte delimiter) {
        if (bArray == null) {
            throw new UnsupportedOperationException("byte array can't be null");
        }

        // An empty array is rejected rather than split into no pieces.
        if (bArray.length < 1) {
            throw new UnsupportedOperationException("byte array length is 0");
        }

        int indexCount = countIndexOf(bArray, delimiter);

        if (indexCount < 1) {
            return new byte[][] { bArray };
        } else {
            // A trailing byte after the last delimiter forms one more piece.
            if (bArray[bArray.length - 1] != delimiter) {
                indexCount++;
            }

            byte[][] ret = new byte[indexCount][];
            int lastIndex = 0;
            int index = indexOf(bArray, delimiter, lastIndex);

            for (int byteArrayPos = 0; byteArrayPos < indexCount; byteArrayPos++) {
                // Each piece keeps its delimiter at the end. {1,0,2,0,3} split on 0 gives {1,0},
                // {2,0}, {3}, and {1,0} gives just {1,0}.
                byte[] tmp = new byte[index - lastIndex + 1];

                int pos = 0;

                for (int i = lastIndex; i <= index; i++) {
                    tmp[pos] = bArray[i];
                    pos++;
                }

                ret[byteArrayPos] = tmp;
                lastIndex = index + 1;

                if (lastIndex < bArray.length) {
                    index = indexOf(bArray, delimiter, lastIndex);

                    if (index == -1) {
                        // There is no further delimiter, so the last piece runs to the end of the
                        // array.
                        index = bArray.length - 1;
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Convert byte[] to hex string
     *
     * @param v byte array
     * @return hex string
     */
    public static String toHexString(byte[] v) {
        StringBuffer sb = new StringBuffer(v.length * 2);

        for (int i = 0; i < v.length; i++) {
            // Masking yields 0..255 so both nibble lookups stay in range. {0x0a, -1} gives "0aff"
            // in lowercase with no separators.
            int b = v[i] & 0xFF;

            sb.append(HEX_DIGITS.charAt(b >>> 4)).append(HEX_DIGITS.charAt(b & 0xF));
        }

        return sb.toString();
    }

    /**
     * Convert int[] to string
     *
     * @param values given int array
     * @return converted value to string
     */
    public static String toString(int[] values) {
        if (values == null) {
            return "";
        } else {
            return toString(values, 0, values.length);
        }
    }

    public static String toString(int[] values, int offset, int length) {
        // Null or empty returns "". Otherwise offset and length must select at least one element
        // inside the array.
        if ((values == null) || (values.length < 1)) {
            return "";
        } else {
            if ((offset < 0) || (offset > (values.length - 1))) {
                throw new IndexOutOfBoundsException();
            } else {
                if ((length < 1) || (length > (values.length - offset))) {
                    throw new IndexOutOfBoundsException();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int endIndex = offset + length - 1;

                    for (int index = offset; index <= endIndex; index++) {
                        int i = values[index];

                        // Values under 16 get a leading zero, so 0..255 always print as two
                        // uppercase digits. {10, 255} gives "0A FF".
                        if (i < 16) {
                            buffer.append("0");
                        }

                        buffer.append(Integer.toString(i, 16).toUpperCase());
                        buffer.append(" ");
                    }

                    return buffer.toString().trim();
                }
            }
        }
    }

    /**
     * Convert byte[] to string
     *
     * @param values given byte array
     * @return converted value to string
     */
    public static String toString(byte[] values) {
        if (values == null) {
            return "";
        } else {
            return toString(values, 0, values.length);
        }
    }

    public static String toString(byte[] values, int offset, int length) {
        if ((values == null) || (values.length < 1)) {
            return "";
        } else {
            if ((offset < 0) || (offset > (values.length - 1))) {
                throw new IndexOutOfBoundsException();
            } else {
                if ((length < 1) || (length > (values.length - offset))) {
                    throw new IndexOutOfBoundsException();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int endIndex = offset + length - 1;

                    for (int index = offset; index <= endIndex; index++) {
                        int i = values[index];

                        // Bytes are shown unsigned, so {10, -1} gives "0A FF".
                        if (i < 0) {
                            i += 256;
                        }

                        if (i < 16) {
                            buffer.append("0");
                        }

                        buffer.append(Integer.toString(i, 16).toUpperCase());
                        buffer.append(" ");
                    }

                    return buffer.toString().trim();
                }
            }
        }
    }

    /**
     * Build a new byte[] which is smaller than original byte[].
     *
     * @param bArray original before byte[]
     * @param size   new size int
     * @return new byte[]
     */
    public static byte[] trimByteArrayToSize(byte[] bArray, int size) {
        // Keeps the first size bytes. Size 0 gives an empty array.
        if (bArray.length < size) {
            throw new UnsupportedOperationException("New size can't be greater than original size");
        }

        if (size < 0) {
            throw new UnsupportedOperationException("Size can't be smaller than 0");
        }

        byte[] newByteArray = new byte[size];

        for (int index = 0; index < size; index++) {
            newByteArray[index] = bArray[index];
        }

        return newByteArray;
    }

    /**
     * Makes a bitwise XOR with array1 and array2.
     *
     * @param arr1 first array
     * @param arr2 second array
     * @return array including the bitwise XOR operated arrays
     */
    public static byte[] xor(byte[] arr1, byte[] arr2) {
        byte[] result = new byte[Math.min(arr1.length, arr2.length)];

        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) (arr1[index] ^ arr2[index]);
        }

        return result;
    }
}
