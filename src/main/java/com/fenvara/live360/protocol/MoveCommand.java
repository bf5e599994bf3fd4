/*
 * Builds the 16-byte motion frame: header AA 01 03, a direction code, a speed byte, the 0x55
 * marker and ten random bytes.
 */
package com.fenvara.live360.protocol;

import com.fenvara.live360.MyApp;

import java.util.Random;

/**
 * Move command: 0xAA 0x01 0x03, direction, speed, 0x55
 */

public class MoveCommand extends CommandBuffer {

    public MoveCommand(MyApp.Motion dir, int speed) {
        this.buffer[0] = (byte) 0xAA;
        this.buffer[1] = 0x01;
        this.buffer[2] = 0x03;

        // LEFT maps to 1, RIGHT to 2 and STOP to 0. A null dir throws NullPointerException at the
        // switch.
        switch (dir) {
            case LEFT:
                this.buffer[3] = 1;
                break;
            case RIGHT:
                this.buffer[3] = 2;
                break;
            case STOP:
                this.buffer[3] = 0;
                break;
        }

        // Only the low 8 bits of speed are kept: 200 is stored as 0xC8 and 256 becomes 0.
        this.buffer[4] = (byte) speed;
        this.buffer[5] = 0x55;

        // random other bytes
        Random random = new Random();
        for (int i = 6; i <= 15; i++) {
            // Full-range nextInt is cut to its low byte, so any value 0x00–0xFF can appear.
            this.buffer[i] = (byte) random.nextInt();
        }
    }
}
