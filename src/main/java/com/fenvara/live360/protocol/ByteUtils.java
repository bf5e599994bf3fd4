/*
 * Reads a signed byte as 0–255: (byte)0xF0, which is -16, becomes 240.
 */
package com.fenvara.live360.protocol;

public class ByteUtils {
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
