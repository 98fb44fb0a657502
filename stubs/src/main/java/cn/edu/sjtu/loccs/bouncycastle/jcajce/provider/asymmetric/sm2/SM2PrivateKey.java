/* Stand-in for the SM2 fork's private key (cn.edu.sjtu.loccs.bouncycastle): the scalar d. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import java.math.BigInteger;
import java.security.PrivateKey;

public class SM2PrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger  d;

    public SM2PrivateKey(SM2PrivateKeySpec spec) {
        this.d = spec.getD();
    }

    public BigInteger getD() {
        return d;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return null;
    }

    /**
     * The stub has no encoding: getFormat and getEncoded both give null.
     */
    public byte[] getEncoded() {
        return null;
    }
}
