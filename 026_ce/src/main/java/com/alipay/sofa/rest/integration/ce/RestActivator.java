/*
 * Bundle activator that, on start, runs under the bundle's own class loader and restores the
 * caller's loader afterwards. It registers runtime event listeners, sets logging system
 * properties, publishes a manifest fragment service, and hands the BundleContext to
 * CeMonitorService. The first listener builds RestBootstrap and publishes the Guice-built REST
 * components as OSGi services when the runtime is about to start application modules. Stop shuts
 * that bootstrap down only if the listener created it.
 */
package com.alipay.sofa.rest.integration.ce;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.config.SofaRuntimeAdapter;
import com.alipay.sofa.rest.integration.ce.log.CloudengineLogSpaceManager;
import com.alipay.sofa.rest.integration.rt.SofaRestStarter;
import com.alipay.sofa.rest.integration.rt.binding.RestBindingAdapter;
import com.alipay.sofa.rest.integration.rt.binding.RestBindingConverter;
import com.alipay.sofa.rest.integration.rt.module.SofaRestGuice;
import com.alipay.sofa.rest.integration.rt.spring.xml.client.SofaRestClientDefinitionParser;
import com.alipay.sofa.rest.integration.rt.spring.xml.server.SofaRestServerDefinitionParser;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.event.SynchronizedSofaRuntimeEventListener;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.spring.AbstractElementNameAwareBeanDefinitionParser;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.google.common.base.Preconditions;
import com.google.inject.Injector;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class RestActivator implements BundleActivator {
    /**
     * rest 启动器
     */
    private RestBootstrap bootstrap;

    @Override
    public void start(final BundleContext bundleContext) throws Exception {
        // The previous loader is saved so the finally block can restore it even if a registration
        // throws.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {

            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            registerBeforeApplicationModuleStartEvent(bundleContext);
            // set sofa rest log space
            CloudengineLogSpaceManager.initCloudengineLogConfig();
            publishManifestTemplate(bundleContext);
            // Assigned last, so CeMonitorService.registerCommand fails its state check if any
            // earlier step throws.
            CeMonitorService.bundleContext = bundleContext;

        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    //registerBeforeApplicationModuleStartEvent必须先执行，需要设置order
    private void registerBeforeApplicationModuleStartEvent(final BundleContext bundleContext) {
        // register startup
        bundleContext.registerService(SofaRuntimeEventListener.class,
            new SynchronizedSofaRuntimeEventListener() {
                @Override
                public int getOrder() {
                    return 1000;
                }

                @Override
                public boolean support(SofaRuntimeEvent event) {
                    // Only this event type reaches handleEvent; every other event is ignored.
                    return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED;
                }

                @Override
                public void handleEvent(SofaRuntimeEvent event) {
                    // In multi-deploy mode nothing is built or published, bootstrap stays null and
                    // stop does nothing.
                    if (!MultiDeployUtil.isMultiDeploy()) {
                        ClassLoader oldClassLoader = Thread.currentThread()
                                .getContextClassLoader();
                        try {

                            Thread.currentThread().setContextClassLoader(
                                    RestActivator.class.getClassLoader());
                            // Assigned before the framework check, so if that check throws,
                            // bootstrap is already set and stop will still call its stop.
                            bootstrap = new RestBootstrap();
                            Preconditions.checkState(SofaRuntimeAdapter.getFramework() != null,
                                    "Sofa Framework abnormal state!");
                            // Components are published only after the framework check passes, all
                            // with null service properties.
                            publishDs(bundleContext);

                        } finally {
                            Thread.currentThread().setContextClassLoader(oldClassLoader);
                        }
                    }
                }
            }, null);

        // register sofa-rest-starter
        bundleContext.registerService(SofaRuntimeEventListener.class, new SofaRestStarter(), null);
    }

    protected void publishDs(BundleContext bundleContext) {
        // Every component comes from the shared Guice injector, so the binding, converter and
        // parsers are wired from one object graph.
        Injector injector = SofaRestGuice.getSingleton().getInjector();

        // register core components
        bundleContext.registerService(SofaBeanFactoryPostProcessor.class,
            injector.getInstance(SofaBeanFactoryPostProcessor.class), null);

        // also the converter the application XML's binding.rest tag is parsed with
        bundleContext.registerService(new String[] { BindingConverter.class.getName(),
                AlipayBindingConverter.class.getName() },
            injector.getInstance(RestBindingConverter.class), null);

        // The adapter is published under BindingAdapter alone, unlike the converter, which goes
        // under two interface names.
        bundleContext.registerService(BindingAdapter.class,
            injector.getInstance(RestBindingAdapter.class), null);

        // Both the client and server parsers share one interface name, so consumers looking up
        // that interface see two services.
        bundleContext.registerService(
            AbstractElementNameAwareBeanDefinitionParser.class.getName(),
            injector.getInstance(SofaRestClientDefinitionParser.class), null);

        bundleContext.registerService(
            AbstractElementNameAwareBeanDefinitionParser.class.getName(),
            injector.getInstance(SofaRestServerDefinitionParser.class), null);
    }

    private void publishManifestTemplate(BundleContext bundleContext) {
        // The fragment is read anew on each call rather than cached.
        bundleContext.registerService(ManifestFragmentService.class, new ManifestFragmentService() {
            @Override
            public Manifest getManifestFragment() {
                try {
                    // Inside the anonymous class, getClass() is that inner class, whose loader is
                    // the bundle's loader that holds the resource; try-with-resources closes the
                    // stream.
                    try (InputStream in = this.getClass().getClassLoader()
                        .getResourceAsStream("META-INF/manifest.template.fragment")) {
                        return new Manifest(in);
                    }
                } catch (IOException e) {
                    // Read errors become an unchecked exception, since getManifestFragment
                    // declares no checked exceptions.
                    throw new RuntimeException("没有找到 META-INF/manifest.template.fragment 文件，请检查插件 sofa-rest/META-INF",
                        e);
                }
            }
        }, null);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Null when the start event never fired or multi-deploy mode skipped creation.
        if (bootstrap != null) {
            bootstrap.stop();
        }
    }
}
