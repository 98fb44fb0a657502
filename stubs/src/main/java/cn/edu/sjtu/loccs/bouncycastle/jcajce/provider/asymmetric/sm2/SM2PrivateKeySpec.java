/* Stand-in for the SM2 fork's private key spec (cn.edu.sjtu.loccs.bouncycastle). */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class SM2PrivateKeySpec implements KeySpec {

    private final BigInteger       d;

    private final SM2ParameterSpec params;

    public SM2PrivateKeySpec(BigInteger d, SM2ParameterSpec params) {
        this.d = d;
        this.params = params;
    }

    public BigInteger getD() {
        return d;
    }

    public SM2ParameterSpec getParams() {
        return params;
    }
}
