/*
 * Health check over application modules, fed by runtime events. handleEvent stores the model from
 * each modules-started event under its app name. check reads that model to report every installed
 * module as passed and every failed one as failing. It is registered both as a check handler and
 * as a listener, and relies on being a single instance so that both roles share the map.
 */
package com.alipay.sofa.runtime.ce.integration.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spi.health.HealthCheckContext;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * SpringContextCheckHandler
 *
 */
@Singleton
public class SpringContextCheckHandler implements CheckHandler, SofaRuntimeEventListener {

    /**
     * Keyed by app name; a later event for the same app replaces the earlier model.
     */
    private Map<String, ApplicationRuntimeModel> applicationRuntimeModelMap = new ConcurrentHashMap<>(
        2);

    @Override
    public String getStage() {
        return "app-module";
    }

    @Override
    public boolean getDefaultIgnore() {
        return false;
    }

    @Override
    public void check(HealthCheckContext context) {
        ApplicationRuntimeModel applicationRuntimeModel = applicationRuntimeModelMap.get(context
            .getAppName());
        // With no model yet, for instance before modules start, the check adds no messages and
        // leaves the passed flag as it is.
        if (applicationRuntimeModel == null) {
            return;
        }

        List<DeploymentDescriptor> installedApplicationContexts = applicationRuntimeModel
            .getInstalled();
        List<DeploymentDescriptor> failedApplicationContexts = applicationRuntimeModel.getFailed();

        if (installedApplicationContexts != null) {
            for (DeploymentDescriptor installedApplicationContext : installedApplicationContexts) {
                context.appendMsg(getStage(), installedApplicationContext.getModuleName());
            }
        }

        if (failedApplicationContexts != null) {
            // Each failed module both fails the context and adds its own message, so two failures
            // give two failure entries.
            for (DeploymentDescriptor failedApplicationContext : failedApplicationContexts) {
                context.setPassed(false);
                context.appendMsg(getStage(), failedApplicationContext.getModuleName(), false,
                    "Install failed");
            }
        }

    }

    @Override
    public boolean isIgnored(AppConfiguration appConfiguration) {
        String skipAll = appConfiguration.getPropertyValue("sofa_runtime_skip_all_health_check");
        String skipAppContext = appConfiguration
            .getPropertyValue("sofa_runtime_skip_application_context_health_check");
        return "true".equalsIgnoreCase(skipAll) || "true".equalsIgnoreCase(skipAppContext);
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Only the modules-started event is accepted; handleEvent casts its event object to
        // ApplicationRuntimeModel on that basis.
        return event.getEventType().equals(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_MODULES_STARTED);
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        ApplicationRuntimeModel applicationRuntimeModel = (ApplicationRuntimeModel) event
            .getEventObject();
        applicationRuntimeModelMap.put(applicationRuntimeModel.getAppName(),
            applicationRuntimeModel);
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
