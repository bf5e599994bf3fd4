package com.fenvara.live360.protocol;

import java.security.SecureRandom;

/**
 * Login command for 0x3230 && type == 8
 */
public class LoginCommand extends SecureCommand {

    public LoginCommand(byte[] ba, byte[] code) {
        buffer[0] = 0x32;
        buffer[1] = 0x30;
        buffer[2] = 0x08;
        buffer[3] = ba[0];
        buffer[4] = ba[1];
        buffer[5] = ba[2];

        buffer[6] = ba[3];
        buffer[7] = ba[4];
        buffer[8] = ba[5];

        buffer[9] = (byte) 32;
        buffer[10] = (byte) -63;

        buffer[11] = code[0];
        buffer[12] = code[1];
        buffer[13] = code[2];
        buffer[14] = code[3];
        buffer[15] = (byte) new SecureRandom().nextInt();
    }

}
