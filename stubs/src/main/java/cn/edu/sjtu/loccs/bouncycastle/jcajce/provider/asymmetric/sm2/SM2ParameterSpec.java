/* Stand-in for the SM2 fork's curve parameters (cn.edu.sjtu.loccs.bouncycastle): curve, base point G, order and user id. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class SM2ParameterSpec implements AlgorithmParameterSpec {

    private final ECPoint    g;

    private final BigInteger n;

    private final String     userId;

    public SM2ParameterSpec(ECPoint g, BigInteger n, String userId) {
        this.g = g;
        this.n = n;
        this.userId = userId;
    }

    public ECPoint getG() {
        return g;
    }

    public BigInteger getN() {
        return n;
    }

    public String getUserId() {
        return userId;
    }
}
