/*
 * Builds an authentication request whose signature is an HMAC of the current millisecond
 * timestamp, keyed by the secret sk. The key id and algorithm are copied in as given.
 */
package com.teldanix.provider;

import com.alipay.sofa.rpc.util.HmacUtils;
import com.teldanix.discovery.v2.AuthenticationRequest;

public class GatewayAuthHelper {

    public static AuthenticationRequest buildAuthV2(String ak, String  sk,String algorithm) {
        //ms
        long currentTimeMillis = System.currentTimeMillis();

        // The same timestamp is both sent as ts and signed, so a receiver holding sk can recompute
        // the signature from ts.
        return AuthenticationRequest.newBuilder()
                .setAlgorithm(algorithm)
                .setKeyId(ak)
                .setTs(currentTimeMillis)
                .setSignature(buildSignature(sk, currentTimeMillis))
                .build();
    }

    public static String buildSignature(String sk, long currentTimeMillis) {
        return HmacUtils.calculateHMAC(sk, String.valueOf(currentTimeMillis));
    }

}
