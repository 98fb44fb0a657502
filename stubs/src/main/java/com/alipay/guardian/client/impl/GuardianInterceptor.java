/* Stand-in for the limiting client's interceptor: holds the intercept engines. */
package com.alipay.guardian.client.impl;

import com.alipay.guardian.client.spi.InterceptEngine;

import java.util.List;

public class GuardianInterceptor {

    private List<InterceptEngine> interceptEngineList;

    public void setInterceptEngineList(List<InterceptEngine> interceptEngineList) {
        this.interceptEngineList = interceptEngineList;
    }

    public List<InterceptEngine> getInterceptEngineList() {
        return interceptEngineList;
    }
}
