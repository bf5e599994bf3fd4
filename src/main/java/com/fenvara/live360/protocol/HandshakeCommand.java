/*
 * Builds the 16-byte handshake frame AA 02 01 00 55 followed by random filler.
 */
package com.fenvara.live360.protocol;

import java.util.Random;

/**
 * A command buffer for 0xAA020100 and 0x55
 */
public class HandshakeCommand extends CommandBuffer {

    public HandshakeCommand() {
        buffer[0] = (byte) 0xAA;
        buffer[1] = 2;
        buffer[2] = 1;
        buffer[3] = 0x00;
        buffer[4] = 0x55;

        // random other bytes
        Random random = new Random();
        for(int i=5; i<16; i++) {
            // nextInt(0xFF) gives 0–254, so the eleven filler bytes never hold 0xFF.
            buffer[i] = (byte)random.nextInt(0xFF);
        }
    }
}
