package com.alipay.cloudengine.example.sample;

import com.alipay.sofa.runtime.api.event.ApplicationStartupCallback;

/** Calls the REST service through the module's REST reference once the application has started. */
public class SampleRestCaller implements ApplicationStartupCallback {
    private SampleRestService sampleRestService;

    public void setSampleRestService(SampleRestService sampleRestService) {
        this.sampleRestService = sampleRestService;
    }

    @Override
    public void onApplicationStartup() {
        System.out.println("sample rest reference says: " + sampleRestService.hello("CloudEngine"));
    }
}
