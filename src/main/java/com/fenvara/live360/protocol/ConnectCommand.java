/*
 * Builds the 16-byte connect frame for SecureCommand: header 32 31 06, six login bytes, four
 * session-key bytes and three random bytes.
 */
package com.fenvara.live360.protocol;

import java.security.SecureRandom;

/**
 * Connection command for 0x3231 && type == 6
 */
public class ConnectCommand extends SecureCommand {

    public ConnectCommand(byte[] loginData, byte[] sessionKey) {
        buffer[0] = 0x32;
        buffer[1] = 0x31;
        buffer[2] = 0x06;
        // Each of the first six loginData bytes is XORed with 0x55; for example 0x12 becomes 0x47.
        // loginData must have at least six bytes, or the constructor throws
        // ArrayIndexOutOfBoundsException.
        buffer[3] = (byte) (loginData[0] ^ 0x55);
        buffer[4] = (byte) (loginData[1] ^ 0x55);
        buffer[5] = (byte) (loginData[2] ^ 0x55);

        buffer[6] = (byte) (loginData[3] ^ 0x55);
        buffer[7] = (byte) (loginData[4] ^ 0x55);
        buffer[8] = (byte) (loginData[5] ^ 0x55);

        // sessionKey must have at least four bytes; only the first four are copied.
        buffer[9] = sessionKey[0];
        buffer[10] = sessionKey[1];
        buffer[11] = sessionKey[2];
        buffer[12] = sessionKey[3];

        // SecureRandom.nextInt is truncated to its low 8 bits for each filler byte.
        SecureRandom random = new SecureRandom();
        buffer[13] = (byte) random.nextInt();
        buffer[14] = (byte) random.nextInt();
        buffer[15] = (byte) random.nextInt();
    }

}
