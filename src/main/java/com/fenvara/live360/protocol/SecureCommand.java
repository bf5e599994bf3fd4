/*
 * Base for encrypted frames: a shared static 16-byte AES key, a random 4-byte generator, and
 * AES/ECB/NoPadding encrypt and decrypt helpers.
 */
package com.fenvara.live360.protocol;

import java.security.SecureRandom;

public class SecureCommand extends CommandBuffer{

    // 16-byte AES key of the device, to be filled in
    protected static final byte[] key = new byte[16];

    public SecureCommand(){

    }

    public static byte[] randomBytes() {
        SecureRandom r = new SecureRandom();
        byte[] buffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) r.nextInt();
        }
        return buffer;
    }

    public static byte[] decrypt(byte[] data) {

        // With ECB and no IV, doCipher takes the init branch without an IV. NoPadding needs input
        // in 16-byte multiples, which a single frame satisfies, and any failure returns null.
        return AesCipher.decrypt(data, key, "AES/ECB/NoPadding", null);
    }

    public static byte[] encrypt(byte[] data) {

        return AesCipher.encrypt(data, key, "AES/ECB/NoPadding", null);
    }
}
