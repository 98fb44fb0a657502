package com.alipay.sofa.platform.cache.impl;

/**
 * Hex digests of key strings for the hash strategies.
 */
public class DigestUtils {

    public static String md5Hex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
    }

    public static String shaHex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.sha1Hex(data);
    }
}
