package com.alipay.cloudengine.example.sample;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;

/** A switch of the sample application under dynamic configuration (DRM). */
@DResource(id = "com.alipay.cloudengine.sample.SampleSwitch")
public class SampleSwitch {
    @DAttribute
    private String greeting = "Hello";

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }
}
