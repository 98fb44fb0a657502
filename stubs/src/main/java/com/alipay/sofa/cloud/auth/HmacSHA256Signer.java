/* Stand-in for the cloud auth library's signer: HMAC-SHA256 of the data under the secret, Base64 encoded. */
package com.alipay.sofa.cloud.auth;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HmacSHA256Signer {

    public static final HmacSHA256Signer INSTANCE = new HmacSHA256Signer();

    public String sign(byte[] data, Credentials credentials) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.getAccessKeySecret().getBytes(StandardCharsets.UTF_8),
                "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException("Sign failed", e);
        }
    }
}
