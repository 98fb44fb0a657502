package com.alipay.cloudengine.example.sample;

import com.alipay.sofa.runtime.api.event.ApplicationStartupCallback;

/** Calls the service through the module's WS and TR references once the application has started. */
public class SampleRpcCaller implements ApplicationStartupCallback {
    private SampleRpcService sampleWsService;
    private SampleRpcService sampleTrService;

    public void setSampleWsService(SampleRpcService sampleWsService) {
        this.sampleWsService = sampleWsService;
    }

    public void setSampleTrService(SampleRpcService sampleTrService) {
        this.sampleTrService = sampleTrService;
    }

    @Override
    public void onApplicationStartup() {
        System.out.println("sample ws reference says: " + sampleWsService.hello("CloudEngine"));
        System.out.println("sample tr reference says: " + sampleTrService.hello("CloudEngine"));
    }
}
