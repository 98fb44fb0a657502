/* Stand-in for the limiting client's extension interceptor: hands on to the interceptor. */
package com.alipay.guardian.client.sofalite;

import com.alipay.guardian.client.impl.GuardianInterceptor;

public class GuardianExtendInterceptor {

    private GuardianInterceptor guardianInterceptor;

    public void setGuardianInterceptor(GuardianInterceptor guardianInterceptor) {
        this.guardianInterceptor = guardianInterceptor;
    }

    public GuardianInterceptor getGuardianInterceptor() {
        return guardianInterceptor;
    }
}
