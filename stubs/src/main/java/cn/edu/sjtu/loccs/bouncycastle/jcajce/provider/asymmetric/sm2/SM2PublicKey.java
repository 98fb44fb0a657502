/* Stand-in for the SM2 fork's public key (cn.edu.sjtu.loccs.bouncycastle): the point Q with its curve parameters. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECPoint;

import java.security.PublicKey;

public class SM2PublicKey implements PublicKey {

    private static final long      serialVersionUID = 1L;

    private final ECPoint          q;

    private final SM2ParameterSpec params;

    public SM2PublicKey(SM2PublicKeySpec spec) {
        this.q = spec.getQ();
        this.params = spec.getParams();
    }

    public ECPoint getQ() {
        return q;
    }

    public SM2ParameterSpec getParameters() {
        return params;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    /**
     * The format is null here, although getEncoded gives the uncompressed point bytes.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return q.getEncoded(false);
    }
}
