/* Stand-in for the tracer's Zipkin reporter settings (prefix com.alipay.sofa.tracer.zipkin). */
package com.alipay.sofa.tracer.boot.zipkin.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "com.alipay.sofa.tracer.zipkin")
public class ZipkinSofaTracerProperties {

    private boolean enabled;

    private String  baseUrl = "http://localhost:9411/";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
