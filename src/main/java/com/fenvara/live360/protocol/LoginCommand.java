/*
 * Builds the 16-byte login frame for SecureCommand: header 32 30 08, six MAC bytes, two fixed
 * bytes, four session-key bytes and one random byte.
 */
package com.fenvara.live360.protocol;

import java.security.SecureRandom;

/**
 * Login command for 0x3230 && type == 8
 */
public class LoginCommand extends SecureCommand {

    public LoginCommand(byte[] macAddress, byte[] sessionKey) {
        buffer[0] = 0x32;
        buffer[1] = 0x30;
        buffer[2] = 0x08;
        // macAddress needs at least six bytes, such as the array that parseMac returns; a null
        // from parseMac throws NullPointerException here.
        buffer[3] = macAddress[0];
        buffer[4] = macAddress[1];
        buffer[5] = macAddress[2];

        buffer[6] = macAddress[3];
        buffer[7] = macAddress[4];
        buffer[8] = macAddress[5];

        buffer[9] = 32;
        buffer[10] = -63;

        // Only the first four sessionKey bytes are used, which matches the length randomBytes
        // produces.
        buffer[11] = sessionKey[0];
        buffer[12] = sessionKey[1];
        buffer[13] = sessionKey[2];
        buffer[14] = sessionKey[3];
        buffer[15] = (byte) new SecureRandom().nextInt();
    }

}
