/*
 * OSGi bundle activator that wires the RPC plugin into the container. start runs with this
 * bundle's class loader as context loader, sets up logging, registers the /rpc/version HTTP
 * endpoint, a manifest fragment service and runtime event listeners, then hands bundleContext to
 * CECmdResAdapter and CEServiceAdapter. One synchronized listener waits for the event fired before
 * application modules start, and only then publishes the Tr binding converter, binding adapter and
 * uninstall processor taken from the Guice injector. stop asks the injector for its map of
 * ProviderServer instances and stops each one.
 */
package com.alipay.sofa.rpc.integration;

import com.alibaba.fastjson.JSON;
import com.alipay.remoting.http.HttpProcessor;
import com.alipay.remoting.http.HttpRequestWrapper;
import com.alipay.remoting.http.HttpResponseWrapper;
import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.integration.binding.tr.TrBindingAdapter;
import com.alipay.sofa.rpc.integration.log.RpcLogSpaceManager;
import com.alipay.sofa.rpc.integration.uninstall.RpcUninstallProcessor;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.process.listener.GrpcProviderServerStartListener;
import com.alipay.sofa.rpc.process.listener.ProviderServerStartListener;
import com.alipay.sofa.rpc.process.listener.RPCTransmitInitListener;
import com.alipay.sofa.rpc.process.listener.SOFARouterListener;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConverter;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.event.SynchronizedSofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.server.http.HttpProcessorRegistrar;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.jar.Manifest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator
 *
 */
public class RpcActivator implements BundleActivator {
    private static final Log                LOGGER     = LogFactory.getLog(RpcActivator.class);

    /**
     * Cached result of reading rpc_tr_crc_enable; null means not read yet. volatile so a value
     * written under the lock is seen by threads that skip the lock.
     */
    private static volatile Boolean    crcEnable;

    /**
     * Guards only the first read of crcEnable in buildVersionResponse.
     */
    private static final Object lock       = new Object();

    /**
     * 主要用于 rpc 自定义的服务的注册和解析，其它内容更多是和 cloudengine 的一些接入
     *
     * @param bundleContext
     */
    public void start(BundleContext bundleContext) throws Exception {
        // Saved so the caller's context loader is put back in the finally block, even if a
        // registration step throws.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Code reached during startup that loads classes through the thread context loader
            // then resolves them from this bundle.
            Thread.currentThread().setContextClassLoader(RpcActivator.class.getClassLoader());
            try {
                // A failure is caught so startup continues; ex is final so the anonymous Runnable
                // can capture it.
                RpcLogSpaceManager.initCloudengineLogConfig();
            } catch (final Exception ex) {
                // 不能影响主流程，错误日志在新线程中打印
                new Thread(new Runnable() {
                    public void run() {
                        LOGGER.e(null, ex, "04003");
                    }
                }, "rpc-logspace-init-fail-log").start();
            }

            //1 注册http处理器，机器版本信息
            registerVersionHttpProcessor(bundleContext);
            //2 注册 manifest fragment
            publishManifestTemplate(bundleContext);
            // 3 支持 sofa eventListener
            publishListener(bundleContext);
            //4 支持 synchronize eventListener
            registSynchronizedSofaRuntimeEventListener(bundleContext);

            //5 Cloudengine 命令注册
            CECmdResAdapter.bundleContext = bundleContext;
            //6 Cloudengine 服务发现
            CEServiceAdapter.bundleContext = bundleContext;
        } finally {
            // Runs whether start succeeded or threw, so the calling thread does not keep this
            // bundle's loader.
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }

        // 启动完成日志，新开一个线程打印
        new Thread(new Runnable() {
            // Only reached when every step above returned normally, since an exception from the
            // try block propagates past this point.
            public void run() {
                LOGGER.i(null, "00001");
            }
        }, "rpc-start-log").start();
    }

    /**
     * 注册rpc的http接口，提供了版本信息
     * @param bundleContext bundleContext
     */
    protected void registerVersionHttpProcessor(BundleContext bundleContext) {

        // Pairs the path /rpc/version with a processor that answers every request with the output
        // of buildVersionResponse.
        HttpProcessorRegistrar versionRegistrar = new HttpProcessorRegistrar() {
            @Override
            public String getPath() {
                return "/rpc/version";
            }

            @Override
            public HttpProcessor getProcessor() {
                // A new processor object is created on each getProcessor call; it holds no state
                // of its own.
                return new HttpProcessor() {
                    @Override
                    public void handleRequest(HttpRequestWrapper httpRequestWrapper,
                                              HttpResponseWrapper httpResponseWrapper)
                        throws Exception {
                        String result = buildVersionResponse();
                        httpResponseWrapper.writeBytes(result.getBytes());
                    }

                    @Override
                    public Executor getExecutor() {
                        return null;
                    }
                };
            }
        };

        bundleContext.registerService(HttpProcessorRegistrar.class, versionRegistrar, null);
    }

    /**
     * Builds the JSON body served at /rpc/version from fixed version fields plus the cached CRC
     * setting. The first call reads the setting under double-checked locking: if two threads enter
     * with crcEnable null, both reach synchronized, the first stores the config value and the
     * second sees it non-null and skips the read.
     */
    public String buildVersionResponse() {
        // 找到 crcEnable 的配置，只加载一次
        if (crcEnable == null) {
            synchronized (lock) {
                if (crcEnable == null) {
                    // Read once for the life of the class; later changes to the property do not
                    // show up in responses.
                    crcEnable = ConfigUtil.getPropertyConfig("rpc_tr_crc_enable", true);
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("rpcVer",  41404);
        result.put("version", "4.14.4");
        result.put("bp",      "2");
        result.put("bv",      "2");
        result.put("crc",crcEnable);

        // HashMap gives no fixed key order, so clients should read fields by name, such as crc and
        // version.
        return JSON.toJSONString(result);
    }

    protected void registSynchronizedSofaRuntimeEventListener(final BundleContext bundleContext) {

        // Registered as a plain SofaRuntimeEventListener service; this is the only place publishDs
        // is called from in this class.
        SynchronizedSofaRuntimeEventListener synchronizedSofaRuntimeEventListener = new SynchronizedSofaRuntimeEventListener() {
            @Override
            public boolean support(SofaRuntimeEvent event) {
                // Every other event type is ignored, so publishDs runs only when application
                // modules are about to start.
                return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED;
            }

            @Override
            public void handleEvent(SofaRuntimeEvent event) {
                ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(
                        RpcActivator.class.getClassLoader());

                    // Throws before publishing anything when SofaRuntimeAdapter has no framework;
                    // the message text comes from LogCodes.
                    if (SofaRuntimeAdapter.getSofaFramework() == null) {
                        throw new RuntimeException(LogCodes.getLog("04002"));
                    }
                    // 发布到 bundleContext 去
                    publishDs(bundleContext);
                } finally {
                    // Restores the caller's loader whether publishing succeeded or threw.
                    Thread.currentThread().setContextClassLoader(oldClassLoader);
                }
            }

            @Override
            public int getOrder() {
                // Fixed order value reported to the runtime for this listener.
                return 1000;
            }
        };
        bundleContext.registerService(SofaRuntimeEventListener.class,
            synchronizedSofaRuntimeEventListener, null);
    }

    /**
     * 注册 sofa 运行时事件监听器
     *
     * @param bundleContext
     */
    protected void publishListener(BundleContext bundleContext) {
        // Four listeners are registered, all under the SofaRuntimeEventListener interface and
        // without properties; each is a new instance.
        bundleContext.registerService(SofaRuntimeEventListener.class,
            new ProviderServerStartListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class,
            new GrpcProviderServerStartListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class,
                new RPCTransmitInitListener(), null);
        bundleContext.registerService(SofaRuntimeEventListener.class,
                new SOFARouterListener(), null);
    }

    /**
     * 发布 rpc 的服务
     *
     * @param bundleContext
     */
    protected void publishDs(BundleContext bundleContext) {
        //SOFA binding: Tr
        bundleContext.registerService(BindingConverter.class, GuiceSingleton.getGuice()
            .getInstance(TrBindingConverter.class), null);
        // All three instances come from GuiceSingleton, so the injector must already be built when
        // the runtime event fires; the converter above and this adapter make up the Tr binding.
        bundleContext.registerService(BindingAdapter.class, GuiceSingleton.getGuice()
            .getInstance(TrBindingAdapter.class), null);

        //模块卸载的处理注入
        bundleContext.registerService(ModuleUninstallProcessor.class, GuiceSingleton.getGuice()
            .getInstance(RpcUninstallProcessor.class), null);
    }

    /**
     * manifest.template.fragment 文件放置到 manifest.template 中
     *
     * @param bundleContext
     */
    private void publishManifestTemplate(BundleContext bundleContext) {
        // getManifestFragment reads META-INF/manifest.template.fragment through this bundle's
        // loader on every call; try-with-resources closes the stream, and an IOException becomes a
        // RuntimeException naming the expected file.
        bundleContext.registerService(ManifestFragmentService.class, new ManifestFragmentService() {
            public Manifest getManifestFragment() {
                try (InputStream in = RpcActivator.class.getClassLoader().getResourceAsStream(
                    "META-INF/manifest.template.fragment")) {
                    return new Manifest(in);
                } catch (IOException e) {
                    throw new RuntimeException("没有找到 META-INF/manifest.template.fragment 文件，请检查插件 sofa-rpc/META-INF", e);
                }
            }
        }, null);
    }

    public void stop(BundleContext bundleContext) throws Exception {
        // Reaches the same GuiceSingleton injector that publishDs uses.
        Injector injector = GuiceSingleton.getGuice();
        // The TypeLiteral subclass keeps the generic Map<String, ProviderServer> type so Guice can
        // match the bound map; the keys are not used here.
        Map<String, ProviderServer> map = injector.getInstance(Key
                .get(new TypeLiteral<Map<String, ProviderServer>>() {}));
        for (Map.Entry<String, ProviderServer> entry : map.entrySet()) {
            ProviderServer providerServer = entry.getValue();
            providerServer.stopServer();
        }
    }
}
