/*
 * Prints one greeting through the injected SampleService when the application starts, and a fixed
 * line when it shuts down.
 */
package com.alipay.cloudengine.example.sample;

import com.alipay.sofa.runtime.api.event.ApplicationShutdownCallback;
import com.alipay.sofa.runtime.api.event.ApplicationStartupCallback;

/** Calls the service through the module's reference once the application has started. */
public class SampleCaller implements ApplicationStartupCallback, ApplicationShutdownCallback {
    private SampleService sampleService;

    public void setSampleService(SampleService sampleService) {
        this.sampleService = sampleService;
    }

    public SampleService getSampleService() {
        return sampleService;
    }

    @Override
    public void onApplicationStartup() {
        // setSampleService must have run first, or this throws NullPointerException at startup.
        System.out.println("sample reference says: " + sampleService.hello("CloudEngine"));
    }

    @Override
    public void onApplicationShutdown() {
        System.out.println("sample application shut down");
    }
}
