/* Stand-in for the SM2 fork's elliptic curve (cn.edu.sjtu.loccs.bouncycastle): hands on to the public bouncycastle curve. */
package cn.edu.sjtu.loccs.bouncycastle.math.ec;

import java.math.BigInteger;

public abstract class ECCurve {

    protected final org.bouncycastle.math.ec.ECCurve curve;

    protected ECCurve(org.bouncycastle.math.ec.ECCurve curve) {
        this.curve = curve;
    }

    public ECPoint decodePoint(byte[] encoded) {
        return new ECPoint(curve.decodePoint(encoded));
    }

    public static class Fp extends ECCurve {

        public Fp(BigInteger q, BigInteger a, BigInteger b) {
            super(new org.bouncycastle.math.ec.ECCurve.Fp(q, a, b, null, null));
        }
    }
}
