/*
 * Records what the container injects into one bean (settings, application name, client and an
 * annotated service reference) and exposes each through a getter, so a caller can check that each
 * injection happened. init stores the name of the thread it ran on, and isHealthy marks that the
 * startup health check reached it. Both fields are volatile, so a getter read on another thread
 * sees those writes.
 */
package com.alipay.cloudengine.example.sample;

import com.alipay.cloudengine.kernel.spi.work.ApplicationNameAware;
import com.alipay.sofa.common.conf.Configration;
import com.alipay.sofa.service.api.client.ApplicationConfigrationAware;
import com.alipay.sofa.service.api.client.Client;
import com.alipay.sofa.service.api.client.FrameworkClientAware;
import com.alipay.sofa.service.api.event.HealthCheckStartUpCallback;
import org.springframework.osgi.context.annotation.OsgiReference;

/**
 * Shows what the container hands an application's beans: its settings, its name, the legacy
 * client and an annotated JVM reference; its init method runs in the background (async-init) and
 * it takes part in the startup health check.
 */
public class SampleAwareBean implements ApplicationConfigrationAware, ApplicationNameAware,
                            FrameworkClientAware, HealthCheckStartUpCallback {
    /**
     * No setter fills this field, so it stays null unless the annotation is processed.
     */
    @OsgiReference
    private SampleService   sampleService;
    private Configration    configration;
    private String          applicationName;
    private Client          client;
    private volatile String initThread;
    private volatile boolean healthChecked;

    /**
     * Comparing this thread name with the caller's own thread shows whether init ran in the
     * background.
     */
    public void init() {
        initThread = Thread.currentThread().getName();
    }

    @Override
    public void setConfigration(Configration configration) {
        this.configration = configration;
    }

    @Override
    public void setAppName(String appName) {
        this.applicationName = appName;
    }

    @Override
    public void setFrameworkClient(Client frameworkClient) {
        this.client = frameworkClient;
    }

    @Override
    public boolean isHealthy() {
        // Set before returning, so isHealthChecked turns true on the first check.
        healthChecked = true;
        return true;
    }

    @Override
    public String failMsg() {
        // No failure text, since isHealthy always returns true.
        return null;
    }

    @Override
    public String getId() {
        return "sampleAwareBean";
    }

    public boolean isHealthChecked() {
        return healthChecked;
    }

    public SampleService getSampleService() {
        return sampleService;
    }

    public Configration getConfigration() {
        return configration;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Client getClient() {
        return client;
    }

    public String getInitThread() {
        return initThread;
    }
}
