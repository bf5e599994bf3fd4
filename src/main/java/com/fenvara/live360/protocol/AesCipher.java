/*
 * AES encryption and decryption of byte arrays through the JCE. Both public methods pass "AES" to
 * doCipher, which builds the key and an optional IV, runs a single doFinal over the whole input
 * and turns every failure into a null result. Callers supply the full transformation string, for
 * example "AES/ECB/NoPadding".
 */
package com.fenvara.live360.protocol;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    /**
     * 解密
     *
     * @param content        需要解密的字节数据
     * @param password       解密时使用的密码
     * @param cipherTrans    算法 / 工作模式 / 填充方式
     * @param iv             初始向量，必须与加密时所使用的初始向量是一致的
     */
    public static byte[] decrypt(byte[] content, byte[] password, String cipherTrans, byte[] iv) {
        return doCipher(content, password, "AES", cipherTrans, iv, false);
    }

    /**
     * 加密
     *
     * @param content       需要加密的内容
     * @param password      加密时使用的密码
     * @param cipherTrans   算法 / 工作模式 / 填充方式
     * @param iv            初始向量
     */
    public static byte[] encrypt(byte[] content, byte[] password, String cipherTrans, byte[] iv) {
        return doCipher(content, password, "AES", cipherTrans, iv, true);
    }

    private static byte[] doCipher(byte[] content, byte[] password, String algorithm, String cipherTrans, byte[] iv, boolean isEncrypt) {
        // Null or empty content or password short-circuits to null before any JCE call is made.
        if (content == null || content.length == 0 || password == null || password.length == 0) {
            return null;
        }
        try {
            SecretKey key;
            if ("DES".equals(algorithm)) {
                DESKeySpec keySpec = new DESKeySpec(password);
                key = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
            } else {
                // The password bytes are used directly as the key. For AES, init throws unless the
                // length is 16, 24 or 32 bytes, and that exception leads to a null result.
                key = new SecretKeySpec(password, algorithm);
            }

            final Cipher cipher = Cipher.getInstance(cipherTrans);

            // An IV is passed only when it is non-empty. Modes such as ECB take no IV, so callers
            // pass null for them.
            if (iv != null && iv.length != 0) {
                cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            } else {
                cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            }

            // With a NoPadding transformation the content length must be a multiple of the block
            // size, for example 16 bytes, or doFinal throws.
            return cipher.doFinal(content);
        } catch (Throwable t) {
            // Any Throwable, including a bad key, a bad transformation or a block-size mismatch,
            // is printed and the method returns null, so callers must check for null.
            t.printStackTrace();
        }
        return null;
    }

}
