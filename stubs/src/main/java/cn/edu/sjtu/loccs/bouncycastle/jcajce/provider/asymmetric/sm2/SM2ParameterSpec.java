/* Stand-in for the SM2 fork's curve parameters (cn.edu.sjtu.loccs.bouncycastle): the base point G. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECPoint;

import java.security.spec.AlgorithmParameterSpec;

public class SM2ParameterSpec implements AlgorithmParameterSpec {

    private final ECPoint g;

    public SM2ParameterSpec(ECPoint g) {
        this.g = g;
    }

    public ECPoint getG() {
        return g;
    }
}
