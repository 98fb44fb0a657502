/* Stand-in for the SM2 fork's JCA provider "LOCCSBC" (cn.edu.sjtu.loccs.bouncycastle): offers the SM2 KeyFactory. */
package cn.edu.sjtu.loccs.bouncycastle.jce.provider;

import java.security.Provider;

public class LOCCSBCProvider extends Provider {

    private static final long  serialVersionUID = 1L;

    public static final String PROVIDER_NAME    = "LOCCSBC";

    public LOCCSBCProvider() {
        super(PROVIDER_NAME, "1.0", "SM2 key factory");
        put("KeyFactory.SM2",
            "cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2.SM2KeyFactorySpi");
    }
}
