package com.alipay.sofa.gateway.api.internal.encrypt;

import cn.edu.sjtu.loccs.bouncycastle.jce.provider.LOCCSBCProvider;

import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

/**
 * 国密加密辅助：注册 LOCCSBC 提供者、PKCS7 填充、由共享点派生 SM4 密钥和 IV、读取 PEM 串
 */
public class CryptoUtil {

    private static final int BLOCK_SIZE = 16;

    public static synchronized void addLOCCSBCProvider() {
        if (Security.getProvider(LOCCSBCProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new LOCCSBCProvider());
        }
    }

    public static byte[] paddingPKCS7(byte[] data) {
        int padding = BLOCK_SIZE - data.length % BLOCK_SIZE;
        byte[] padded = Arrays.copyOf(data, data.length + padding);
        Arrays.fill(padded, data.length, padded.length, (byte) padding);
        return padded;
    }

    public static byte[] unpaddingPKCS7(byte[] data) {
        int padding = data[data.length - 1] & 0xff;
        return Arrays.copyOf(data, data.length - padding);
    }

    /**
     * The compressed shared point is 33 bytes: a sign byte, then 32 bytes of x. The first 16 bytes
     * of x are the SM4 key, the last 16 the IV.
     */
    public static byte[] getKey(byte[] point) {
        return Arrays.copyOfRange(point, 1, 1 + BLOCK_SIZE);
    }

    public static byte[] getIV(byte[] point) {
        return Arrays.copyOfRange(point, 1 + BLOCK_SIZE, 1 + 2 * BLOCK_SIZE);
    }

    /**
     * The PEM body holds the raw key: the private scalar d, or the encoded public point.
     */
    public static byte[] getPKCS1fromPEMString(String pem) {
        StringBuilder body = new StringBuilder();
        for (String line : pem.split("\r?\n")) {
            if (!line.startsWith("-----")) {
                body.append(line.trim());
            }
        }
        return Base64.getDecoder().decode(body.toString());
    }
}
