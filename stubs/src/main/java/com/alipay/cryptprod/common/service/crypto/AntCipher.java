/* Stand-in for the crypto product's cipher (com.alipay.cryptprod): hands on to the JCA Cipher of the public bouncycastle provider. */
package com.alipay.cryptprod.common.service.crypto;

import com.alipay.cryptprod.common.service.crypto.enums.AntCipherAlgEnum;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AntCipher {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final Cipher                      cipher;

    public AntCipher(AntCipherAlgEnum alg) throws GeneralSecurityException {
        this.cipher = Cipher.getInstance(alg.getTransformation(), PROVIDER);
    }

    public void init(int mode, SecretKey key, byte[] iv) throws GeneralSecurityException {
        cipher.init(mode, key, new IvParameterSpec(iv));
    }

    public byte[] doFinal(byte[] data) throws GeneralSecurityException {
        return cipher.doFinal(data);
    }
}
