/* Stand-in for the SM2 fork's named-curve table (cn.edu.sjtu.loccs.bouncycastle): reads the curve from the public bouncycastle GM tables; the user id plays no part in key exchange. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.curve;

import cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2ParameterSpec;
import cn.edu.sjtu.loccs.bouncycastle.math.ec.ECPoint;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

public class SM2NamedCurveTable {

    public static SM2ParameterSpec getParameterSpec(String name, String userId) {
        X9ECParameters params = GMNamedCurves.getByName(name);
        if (params == null) {
            return null;
        }
        return new SM2ParameterSpec(new ECPoint(params.getG()));
    }
}
