/* Stand-in for the SM2 fork's private key spec (cn.edu.sjtu.loccs.bouncycastle): the scalar d. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class SM2PrivateKeySpec implements KeySpec {

    private final BigInteger d;

    public SM2PrivateKeySpec(BigInteger d, SM2ParameterSpec params) {
        this.d = d;
    }

    public BigInteger getD() {
        return d;
    }
}
