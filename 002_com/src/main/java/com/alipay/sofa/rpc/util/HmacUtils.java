/*
 * Computes the signature in one static method: key and data are both UTF-8 encoded, the MAC runs
 * over the data bytes, and the result is returned as Base64 text.
 */
package com.alipay.sofa.rpc.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HMAC-SHA256 signatures of the gateway frames, Base64 encoded.
 */
public class HmacUtils {

    private static final String HMAC_SHA256 = "HmacSHA256";

    public static String calculateHMAC(String key, String data) {
        try {
            // A new Mac is taken on each call, since Mac instances are not thread-safe.
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Checked crypto exceptions and runtime ones alike are wrapped in one unchecked
            // IllegalStateException.
            throw new IllegalStateException("Calculate HMAC failed", e);
        }
    }
}
