/*
 * For artifacts flagged as web applications, announces the web container start through the OSGi
 * EventAdmin and fails the deployment if the container reports an error. The process method
 * fetches the EventAdmin once and keeps it for later calls. It then reads the runtime model and
 * runtime context from the artifact's properties and hands them to installWebMVCModules. That
 * method publishes one event carrying the bundle, class loader, Tomcat config path and a property
 * map. It then reads that same map back to decide whether deployment continues.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class WebContextInstallStage implements PipelineStage {
    private static final String TOPIC_SOFA_EVENT_WEB_STARTING   = "com/alipay/plugin/event/web/STARTING";
    private static final String DEFAULT_TOMCAT_CONFIG_FILE      = "/META-INF/web/tomcat-config.xml";
    private EventAdmin          eventAdmin;

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        // The lookup happens only while the field is null, so every later artifact reuses the
        // first service found.
        if (eventAdmin == null) {
            eventAdmin = (EventAdmin) OsgiFrameworkUtils.getService(SofaActivator.sofaPluginBundleContext,
                EventAdmin.class).getService();
        }
        // A missing flag makes the unboxing on the next line throw NullPointerException rather
        // than skip the stage.
        Boolean isWebApp = (Boolean) installArtifact.getProperty("IS_WEB_APP");
        if (!isWebApp)
            return;

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " WebContextInstallStage Start +++++++++++++++++");
        ApplicationRuntimeModel applicationRuntimeModel = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        SofaRuntimeContext sofaRuntimeContext = (SofaRuntimeContext) installArtifact
            .getProperty("SOFA-Runtime-Context");
        installWebMVCModules(applicationRuntimeModel, installArtifact.getBundle(),
            sofaRuntimeContext);
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " WebContextInstallStage End +++++++++++++++++");
    }

    protected void installWebMVCModules(ApplicationRuntimeModel applicationRuntimeModel,
                                        Bundle bundle,
                                        SofaRuntimeContext sofaRuntimeContext)
                                                                              throws DeploymentException {
        // The config path keeps the location after its first five characters, so an app at
        // file:/apps/demo gets /apps/demo/META-INF/web/tomcat-config.xml.
        Map<String, Object> eventProps = new HashMap<>();
        eventProps.put("APPLICATION_BUNDLE", bundle);
        eventProps.put("BEAN_CLASSLOADER", applicationRuntimeModel.getBeanClassLoader());
        // strip the "file:" scheme prefix from the application location
        eventProps
            .put(
                "TOMCAT_CONFIG_FILE",
                applicationRuntimeModel.getAppLocation().toString().substring(5)
                        + DEFAULT_TOMCAT_CONFIG_FILE);
        eventProps.put("RUNTIME_MODEL", applicationRuntimeModel);
        // Handlers write into this copy, not into the model's own property map, and the error
        // check below reads this copy.
        HashMap<String, Object> properties = new HashMap<>(
            applicationRuntimeModel.getProperties());
        properties.put("RUNTIME_MODEL", applicationRuntimeModel);

        eventProps.put("PROPERTIES", properties);
        Event event = new Event(TOPIC_SOFA_EVENT_WEB_STARTING, eventProps);
        // sendEvent delivers synchronously, so every handler has returned before the map is
        // inspected.
        eventAdmin.sendEvent(event);
        DynamicLogger logger = sofaRuntimeContext.getDynamicLogger(DynamicLogName.APP_STARTUP_LOG);
        // the web container reports a startup failure through the shared properties map
        Object data = properties.get("WEB_START_ERROR");

        // Any non-null value counts as failure, and the DeploymentException aborts installing this
        // artifact.
        if (data != null) {
            logger
                .error("Start SOFA WEB Container got an error! Please check Cloudengine error log get detail.");
            throw new DeploymentException("Install SOFA application got an error.");
        }

    }

}
