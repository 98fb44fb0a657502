package com.alipay.cloudengine.example.sample;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;

/** Calls the REST service through the module's REST reference once the application has started and its REST bootstrap listens
 * (lazy beans are activated after the application-started event). */
public class SampleRestCaller implements LazyActivateBean {
    private SampleRestService sampleRestService;

    public void setSampleRestService(SampleRestService sampleRestService) {
        this.sampleRestService = sampleRestService;
    }

    @Override
    public void activate() {
        System.out.println("sample rest reference says: " + sampleRestService.hello("CloudEngine"));
    }
}
