/* Stand-in for the SM2 fork's curve point (cn.edu.sjtu.loccs.bouncycastle): hands on to the public bouncycastle point. */
package cn.edu.sjtu.loccs.bouncycastle.math.ec;

import java.math.BigInteger;

public class ECPoint {

    private final org.bouncycastle.math.ec.ECPoint point;

    public ECPoint(org.bouncycastle.math.ec.ECPoint point) {
        this.point = point;
    }

    public ECPoint multiply(BigInteger k) {
        return new ECPoint(point.multiply(k).normalize());
    }

    public byte[] getEncoded(boolean compressed) {
        return point.getEncoded(compressed);
    }
}
