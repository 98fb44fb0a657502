package com.alipay.cloudengine.example.sample;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;

/**
 * Calls the service through the module's WS and TR references once the application has started
 * and its TR and WS servers listen (lazy beans are activated after the application-started event).
 */
public class SampleRpcCaller implements LazyActivateBean {
    private SampleRpcService sampleWsService;
    private SampleRpcService sampleTrService;

    public void setSampleWsService(SampleRpcService sampleWsService) {
        this.sampleWsService = sampleWsService;
    }

    public void setSampleTrService(SampleRpcService sampleTrService) {
        this.sampleTrService = sampleTrService;
    }

    @Override
    public void activate() {
        System.out.println("sample ws reference says: " + sampleWsService.hello("CloudEngine"));
        System.out.println("sample tr reference says: " + sampleTrService.hello("CloudEngine"));
    }
}
