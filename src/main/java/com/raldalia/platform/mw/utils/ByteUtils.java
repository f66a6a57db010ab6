/*
 * Reads and writes integers in byte arrays at a given offset; ints are big-endian, while
 * bytesToShort reads the low byte first.
 */
package com.raldalia.platform.mw.utils;

public class ByteUtils {

    public static int bytesToInt(byte[] data, int startIndex) {
        // The top byte needs no mask, since shifting it by 24 drops its sign bits.
        return ((data[startIndex++] << 24) | ((data[startIndex++] & 0xFF) << 16) | ((data[startIndex++] & 0xFF) << 8) | (data[startIndex] & 0xFF));
    }

    public static void intToByteArray(int value, byte[] data, int startIndex) {
        data[startIndex++] = (byte) (value >>> 24);
        data[startIndex++] = (byte) (value >>> 16);
        data[startIndex++] = (byte) (value >>> 8);
        data[startIndex] = (byte) (value);
    }

    public static short bytesToShort(byte[] data, int startIndex) {
        // Bytes 0x34, 0x12 give 0x1234.
        return (short) ((data[startIndex] & 0xFF) | (((data[startIndex + 1]) & 0xFF) << 8));
    }
}
