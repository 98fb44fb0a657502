/*
 * Plugs the Alipay-specific RPC pieces into the OSGi bundle lifecycle on top of the base
 * RpcActivator. On start it runs the base start, then registers a fixed set of SOFA runtime event
 * listeners and parameter converters as OSGi services. It then adds one synchronized listener that
 * registers the binding converters and the WS binding adapter once the runtime signals that the
 * application module is about to start. Those converter and adapter instances come from the shared
 * Guice injector, so the injector must be ready by the time that event fires. Stopping only
 * delegates to the base activator.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.elastic.listener.ElasticProxyListener;
import com.alipay.sofa.rpc.elastic.listener.MultiDeployElasticProxyListener;
import com.alipay.sofa.rpc.fault.tolerance.listener.FaultToleranceDrmRegisterListener;
import com.alipay.sofa.rpc.integration.binding.ws.WsBindingAdapter;
import com.alipay.sofa.rpc.integration.client.TrParamConverter;
import com.alipay.sofa.rpc.integration.client.WsParamConverter;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBindingListener;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployFaultToleranceDrmRegisterListener;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployGrpcProviderServerStartListener;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployJettyHttpTransportStartListener;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployProviderServerStartListener;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployRPCTransmitInitListener;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployThreadPoolDrmRegisterListener;
import com.alipay.sofa.rpc.remoting.ws.impl.JettyHttpTransportStartListener;
import com.alipay.sofa.rpc.spring.binding.tr.AlipayTrBindingConverter;
import com.alipay.sofa.rpc.spring.binding.ws.WsBindingConverter;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.alipaycomp.spi.service.ParamConverter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.event.SynchronizedSofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.zoneclient.listener.ZoneclientStartListener;

import org.osgi.framework.BundleContext;

/**
 * 支付宝 RPC 激活器
 */
public class AlipayRpcActivator extends RpcActivator {

    private static final Log LOGGER = LogFactory.getLog(RpcActivator.class);

    @Override
    public void start(final BundleContext bundleContext) throws Exception {
        // The startup info line is logged from its own named thread, so start goes on without
        // waiting for the log write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.i(null, AlipayLogCodes.INFO_ACTIVATOR_ALIPAY_RPC);
            }
        }, "alipay-rpc-start-log").start();
        // Base activator setup runs first; the Alipay services and the synchronized listener are
        // registered only after it returns, and an exception from it skips both.
        super.start(bundleContext);
        publishAlipayDs(bundleContext);
        registSynchronizedListener(bundleContext);
    }

    protected void registSynchronizedListener(final BundleContext bundleContext) {
        // The listener only reacts to RUNTIME_BEFORE_APPLICATION_MODULE_STARTED. Until that event
        // arrives none of the converters or the adapter is published, and the Guice lookups are
        // also put off until then.
        final SynchronizedSofaRuntimeEventListener synchronizedSofaRuntimeEventListener = new SynchronizedSofaRuntimeEventListener() {
            @Override
            public boolean support(SofaRuntimeEvent event) {
                return (event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED);
            }

            @Override
            public void handleEvent(SofaRuntimeEvent event) {
                // Both services are registered with no service properties. The converters are
                // also the ones the application XML's TR and WS binding tags are parsed with.
                bundleContext.registerService(new String[] { BindingConverter.class.getName(),
                        AlipayBindingConverter.class.getName() },
                    GuiceSingleton.getGuice().getInstance(WsBindingConverter.class),
                    null);
                // The TR converter is published under AlipayBindingConverter only, whereas the WS
                // converter above is visible under both converter interfaces.
                bundleContext.registerService(AlipayBindingConverter.class,
                    GuiceSingleton.getGuice().getInstance(AlipayTrBindingConverter.class), null);
                // The WS binding adapter is the only BindingAdapter registered by this activator.
                bundleContext.registerService(BindingAdapter.class,
                    GuiceSingleton.getGuice().getInstance(WsBindingAdapter.class), null);
            }

            @Override
            public int getOrder() {
                // Fixed position of this listener among synchronized runtime listeners; how the
                // value is ranked is decided by the runtime.
                return 800;
            }
        };

        // Registering the listener object takes effect at once; the work in its handleEvent
        // happens later, when the runtime dispatches the matching event.
        bundleContext.registerService(SofaRuntimeEventListener.class, synchronizedSofaRuntimeEventListener,
            null);
    }

    private void publishAlipayDs(BundleContext bundleContext) {
        // Each service below is a fresh instance registered with no properties and is found by the
        // runtime through its interface. Several areas get both a plain listener and a
        // multi-deploy listener side by side.
        bundleContext.registerService(SofaRuntimeEventListener.class, new ZoneclientStartListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class, new JettyHttpTransportStartListener(), null);
        // the legacy client's TR and WS binding parameters are converted by these
        bundleContext.registerService(ParamConverter.class, new TrParamConverter(), null);
        // Both converters share the ParamConverter interface and carry no properties, so the two
        // services differ only by the instance registered.
        bundleContext.registerService(ParamConverter.class, new WsParamConverter(), null);

        // Fault tolerance DRM registration for the plain case; its multi-deploy counterpart is
        // registered at the end of this method.
        bundleContext.registerService(SofaRuntimeEventListener.class, new FaultToleranceDrmRegisterListener(), null);
        
        // 多应用部署下传输层扩展注册
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployJettyHttpTransportStartListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployGrpcProviderServerStartListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployProviderServerStartListener(), null);

        // The elastic proxy listener is likewise paired with a multi-deploy variant on the next
        // line.
        bundleContext.registerService(SofaRuntimeEventListener.class, new ElasticProxyListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployElasticProxyListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class, new RemotingBindingListener(), null);
        
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployRPCTransmitInitListener(), null);

        // Drm注册
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployThreadPoolDrmRegisterListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class, new MultiDeployFaultToleranceDrmRegisterListener(), null);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Services registered through bundleContext are unregistered by the OSGi framework when
        // the bundle stops, so nothing is removed explicitly here.
        super.stop(bundleContext);
    }
}
