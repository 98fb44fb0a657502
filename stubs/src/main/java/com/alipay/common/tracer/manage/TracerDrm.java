/* Stand-in for the tracer's settings: log rolling, reserve days and digest thresholds kept in memory, changeable through DRM. */
package com.alipay.common.tracer.manage;

import com.alipay.common.tracer.TracerConfiguration;
import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;

/** The tracer's switches under DRM: pushes of "samplingRate" land in the tracer's settings. */
@DResource(id = "com.alipay.common.tracer.TracerDrm")
public class TracerDrm {
    private final String appName;

    @DAttribute
    private String       samplingRate;

    public TracerDrm(String appName) {
        this.appName = appName;
    }

    public void init() {
        DRMClient.getInstance().register(this, appName);
    }

    public String getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(String samplingRate) {
        this.samplingRate = samplingRate;
        TracerConfiguration.setProperty("tracer_sampling_rate", samplingRate);
    }
}
