/* Stand-in for the SM2 fork's public key spec (cn.edu.sjtu.loccs.bouncycastle). */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECPoint;

import java.security.spec.KeySpec;

public class SM2PublicKeySpec implements KeySpec {

    private final ECPoint          q;

    private final SM2ParameterSpec params;

    public SM2PublicKeySpec(ECPoint q, SM2ParameterSpec params) {
        this.q = q;
        this.params = params;
    }

    public ECPoint getQ() {
        return q;
    }

    public SM2ParameterSpec getParams() {
        return params;
    }
}
