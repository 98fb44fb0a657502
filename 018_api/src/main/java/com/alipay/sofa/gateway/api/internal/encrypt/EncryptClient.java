package com.alipay.sofa.gateway.api.internal.encrypt;

import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.exception.ApiException;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

/**
 * Encrypts one request body and decrypts its response. A fresh random scalar gives, through SM2
 * with the gateway's public key, the SM4 key and IV of this call; the point the gateway needs to
 * derive them travels in the request header ENCRYPT_KEY_HEADER.
 */
public class EncryptClient {

    public static final String ENCRYPT_KEY_HEADER  = "x-teldanix-encrypt-key";

    public static final String ENCRYPT_TYPE_HEADER = "x-teldanix-encrypt-type";

    private final String       pubKey;

    private final EncryptEnum  encryptType;

    private byte[]             sm4Key;

    private byte[]             iv;

    public EncryptClient(String pubKey, EncryptEnum encryptType) {
        this.pubKey = pubKey;
        this.encryptType = encryptType;
    }

    public byte[] encode(byte[] content, Map<String, String> headerParams) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        byte[][] keyIv = SM2SM4.sm2_encrypt(random, pubKey);
        sm4Key = keyIv[0];
        iv = keyIv[1];
        headerParams.put(ENCRYPT_KEY_HEADER, Base64.getEncoder().encodeToString(keyIv[2]));
        headerParams.put(ENCRYPT_TYPE_HEADER, encryptType.name());
        return SM2SM4.encode(content, sm4Key, iv);
    }

    public byte[] decode(byte[] content) {
        try {
            return CryptoUtil.unpaddingPKCS7(SM2SM4.sm4_decrypt(content, sm4Key, iv));
        } catch (RuntimeException e) {
            throw new ApiException(String.valueOf(ApiErrorCode.DECRYPT_ERROR.getCode()), e
                .getMessage());
        }
    }
}
