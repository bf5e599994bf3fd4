/*
 * Builds the 16-byte config frame: header AA 11 03, a mode byte (00 for auto, 01 otherwise), the
 * left and right values truncated to bytes, and the 0x55 marker.
 */
package com.fenvara.live360.protocol;

import java.util.Random;

/**
 * Config command for 0xAA1103
 */
public class ConfigCommand extends CommandBuffer {
    public ConfigCommand(boolean isAuto, int left, int right) {
        buffer[0] = (byte) 0xAA;
        buffer[1] = 0x11;
        buffer[2] = 0x03;
        buffer[3] = isAuto ? (byte) 0x00 : (byte) 0x01;
        buffer[4] = (byte) left;
        buffer[5] = (byte) right;
        buffer[6] = 0x55;

        // random other bytes
        Random random = new Random();
        for (int i = 7; i < 16; i++) {
            // nextInt(0xFF) yields 0–254, so these nine filler bytes are never 0xFF.
            buffer[i] = (byte) random.nextInt(0xFF);
        }
    }
}
