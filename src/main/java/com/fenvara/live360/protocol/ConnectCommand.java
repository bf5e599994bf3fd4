package com.fenvara.live360.protocol;

import java.security.SecureRandom;

/**
 * Connection command for 0x3231 && type == 6
 */
public class ConnectCommand extends SecureCommand {

    public ConnectCommand(byte[] ba, byte[] code) {
        buffer[0] = 0x32;
        buffer[1] = 0x31;
        buffer[2] = 0x06;
        buffer[3] = (byte) (ba[0] ^ 0x55);
        buffer[4] = (byte) (ba[1] ^ 0x55);
        buffer[5] = (byte) (ba[2] ^ 0x55);

        buffer[6] = (byte) (ba[3] ^ 0x55);
        buffer[7] = (byte) (ba[4] ^ 0x55);
        buffer[8] = (byte) (ba[5] ^ 0x55);

        buffer[9] = code[0];
        buffer[10] = code[1];
        buffer[11] = code[2];
        buffer[12] = code[3];

        SecureRandom random = new SecureRandom();
        buffer[13] = (byte) random.nextInt();
        buffer[14] = (byte) random.nextInt();
        buffer[15] = (byte) random.nextInt();
    }

}
