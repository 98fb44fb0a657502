/*
 * Hybrid SM2/SM4 encryption. An SM2 point exchange gives a shared point, and its compressed
 * encoding is turned into an SM4 key and IV. That key and IV encrypt or decrypt data in CBC mode,
 * with PKCS#7 padding added and removed by hand. decode takes the peer's point and a PEM private
 * key, decrypts and unpads the payload, and also returns the key and IV so a reply can go through
 * encode. sm2_encrypt is the counterpart: from a PEM public key and a scalar k it derives the key
 * and IV and also returns the point to send.
 */
package com.alipay.sofa.gateway.api.internal.encrypt;

import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2ParameterSpec;
import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2PrivateKey;
import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2PrivateKeySpec;
import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2PublicKey;
import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2PublicKeySpec;
import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.curve.SM2NamedCurveTable;
import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECCurve;
import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECPoint;
import cn.edu.sjtu.loccs.bouncycastle.util.BigIntegers;
import cn.edu.sjtu.loccs.bouncycastle.util.encoders.Hex;

import com.alipay.cryptprod.common.service.crypto.AntCipher;
import com.alipay.cryptprod.common.service.crypto.enums.AntCipherAlgEnum;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SM2SM4 {

    static {
        // Registers a crypto provider when the class loads; the KeyFactory lookups by the LOCCSBC
        // name below need a provider of that name to be registered.
        CryptoUtil.addLOCCSBCProvider();
    }

    /**
     * Field prime and coefficients a and b of the curve y² = x³ + ax + b, built with ECCurve.Fp to
     * decode incoming points and public keys.
     */
    private static BigInteger prime=new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",16);
    private static BigInteger curveA=new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",16);
    private static BigInteger curveB= new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",16);

    public static byte[][] decode(byte[] dataBytes,byte[] keyBytes,String asymmetricKey) throws Exception {
        // Slots: 0 is the plaintext without padding, 1 the SM4 key, 2 the IV.
        byte[][] ret=new byte[3][];

        //结果为:sm4key iv
        byte[][] key_iv=sm2_decrypt(keyBytes,asymmetricKey);
        byte[] sm4Key=key_iv[0];
        byte[] iv=key_iv[1];
        // The cipher does no padding, so data must be a whole number of 16-byte SM4 blocks, and
        // the PKCS#7 tail is stripped afterwards.
        byte[] data=sm4_decrypt(dataBytes,sm4Key,iv);
        ret[0]=CryptoUtil.unpaddingPKCS7(data);
        ret[1]=sm4Key;
        ret[2]=iv;
        return ret;
    }

    public static byte[] encode(byte[] data,byte[] key,byte[] iv){
        // Applies SM4 only, with the key and IV as given, for example the pair decode returned.
        return sm4_encrypt(data,key,iv);
    }

    public static byte[] sm4_encrypt(byte[] data,byte[] sm4Key,byte[] iv){
        try{
            AntCipher antCipher = new AntCipher(AntCipherAlgEnum.SM4_CBC_NoPadding);
            SecretKey secretKey = new SecretKeySpec(sm4Key, "SM4");
            // 1 equals Cipher.ENCRYPT_MODE; padding is added before doFinal because the cipher is
            // set to NoPadding.
            antCipher.init(1,secretKey,iv);
            return antCipher.doFinal(CryptoUtil.paddingPKCS7(data));
        }catch (Exception e){
            // Checked cipher failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    //SM2解密
    public static byte[][] sm2_decrypt(byte[] keyBytes, String asymmetricKey) {
        ECCurve.Fp smCurve=new ECCurve.Fp(prime,curveA,curveB);
        SM2PrivateKey sm2PrivateKey=getPrivateKeyFromPem(asymmetricKey);

        //解密
        ECPoint X=smCurve.decodePoint(keyBytes);
        // Multiplying X = k·G by the private scalar d gives d·k·G, the same point sm2_encrypt
        // reaches as k·Q.
        ECPoint P=X.multiply(sm2PrivateKey.getD());
        // Compressed form: one prefix byte plus the x coordinate. Both the key and the IV are
        // derived from these bytes.
        byte[] n=P.getEncoded(true);

        byte[] sm4Key=CryptoUtil.getKey(n);
        byte[] iv=CryptoUtil.getIV(n);

        byte[][] ret=new byte[2][];
        ret[0]=sm4Key;
        ret[1]=iv;
        return ret;
    }

    //SM2加密
    public static byte[][] sm2_encrypt(byte[] keyBytes,String asymmetricKey){
        SM2PublicKey sm2PublicKey=getPublicKeyFromPem(asymmetricKey);

        // 加密
        BigInteger k=new BigInteger(Hex.toHexString(keyBytes),16);
        ECPoint G=sm2PublicKey.getParameters().getG();
        // X = k·G is the point returned in slot 2 for the receiver to decode.
        ECPoint X=G.multiply(k);
        // Q is the public point d·G, so k·Q equals the d·X that sm2_decrypt computes.
        ECPoint Q=sm2PublicKey.getQ().multiply(k);
        byte[] n=Q.getEncoded(true);

        byte[] sm4Key=CryptoUtil.getKey(n);
        byte[] iv=CryptoUtil.getIV(n);

        byte[][] ret=new byte[3][];
        ret[0]=sm4Key;
        ret[1]=iv;
        ret[2]=X.getEncoded(true);
        return ret;
    }

    public static byte[] sm4_decrypt(byte[] data, byte[] sm4Key, byte[] iv){
        try{
            AntCipher antCipher = new AntCipher(AntCipherAlgEnum.SM4_CBC_NoPadding);
            SecretKey secretKey = new SecretKeySpec(sm4Key, "SM4");
            // 2 equals Cipher.DECRYPT_MODE; the output keeps its PKCS#7 padding, which decode
            // removes.
            antCipher.init(2,secretKey,iv);
            return antCipher.doFinal(data);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    private static SM2PrivateKey getPrivateKeyFromPem(String pemStr){
        byte[] pkcs1= CryptoUtil.getPKCS1fromPEMString(pemStr);
        return generatorSM2PrivateKey(pkcs1);
    }

    private static SM2PrivateKey generatorSM2PrivateKey(byte[] keyBytes){
        try{
            SM2ParameterSpec spec= SM2NamedCurveTable.getParameterSpec("sm2p256v1", "1234567812345678");
            // The key bytes become the private scalar d, read as an unsigned big-endian number on
            // the named curve.
            SM2PrivateKeySpec prvSpec=new SM2PrivateKeySpec(BigIntegers.fromUnsignedByteArray(keyBytes),spec);
            KeyFactory keyFactory= KeyFactory.getInstance("SM2","LOCCSBC");
            return (SM2PrivateKey)keyFactory.generatePrivate(prvSpec);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    private static SM2PublicKey getPublicKeyFromPem(String pemStr){
        byte[] pkcs1= CryptoUtil.getPKCS1fromPEMString(pemStr);
        return generatorSM2PublicKey(pkcs1);
    }

    private static SM2PublicKey generatorSM2PublicKey(byte[] keyBytes){
        try{
            SM2ParameterSpec spec= SM2NamedCurveTable.getParameterSpec("sm2p256v1", "1234567812345678");
            ECCurve.Fp smCurve=new ECCurve.Fp(prime,curveA,curveB);
            // The public key bytes are an encoded curve point, decoded on the curve built from the
            // static constants.
            ECPoint point=smCurve.decodePoint(keyBytes);
            SM2PublicKeySpec pubSpec=new SM2PublicKeySpec(point,spec);
            KeyFactory keyFactory= KeyFactory.getInstance("SM2","LOCCSBC");
            return (SM2PublicKey)keyFactory.generatePublic(pubSpec);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

}
