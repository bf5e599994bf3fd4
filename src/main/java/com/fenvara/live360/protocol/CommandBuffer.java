/*
 * Base protocol frame: one zero-filled 16-byte array that subclass constructors fill in and
 * getBuffer returns directly.
 */
package com.fenvara.live360.protocol;

/**
 * A base command buffer
 */
class CommandBuffer {
    byte[] buffer;
    CommandBuffer() {
        buffer = new byte[16];
    }

    public byte[] getBuffer() {
        return buffer;
    }

}
