package com.alipay.sofa.rpc.remoting.tr.reliable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Ids of reliable-call messages: message ids printed as hex and short stable hashes of service
 * names for message types.
 */
public class UniqId {

    private static final UniqId INSTANCE = new UniqId();

    private static final char[] HEX      = "0123456789ABCDEF".toCharArray();

    public static UniqId getInstance() {
        return INSTANCE;
    }

    public String bytes2string(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The MD5 of the text as hex, the same for the same text on every machine.
     */
    public String hashString(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return bytes2string(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
