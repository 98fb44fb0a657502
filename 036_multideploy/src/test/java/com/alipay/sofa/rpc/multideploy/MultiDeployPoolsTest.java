/*
 * Tests three multi-deploy behaviours. First, thread pools are chosen per application by a
 * DRM-pushed switch. Second, the provider server starts only after every counted application has
 * reported startup. Third, in-JVM calls copy data into the callee's class loader while errors pass
 * through unchanged. The helper started builds application-started events around a proxy runtime
 * context, and the last two tests share it. The tests change global state such as DRM values,
 * system properties and the thread context class loader.
 */
package com.alipay.sofa.rpc.multideploy;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.multideploy.deepclone.DeepCloner;
import com.alipay.sofa.rpc.multideploy.process.AlipaySofaServiceProxy;
import com.alipay.sofa.rpc.multideploy.process.thread.MultipleThreadPoolDrm;
import com.alipay.sofa.rpc.multideploy.process.thread.MultipleThreadPoolManager;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.multideploy.process.listener.MultiDeployProviderServerStartListener;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Per-application pools follow the DRM switch, and call data crosses to another
 * application's class loader as a deep copy.
 */
public class MultiDeployPoolsTest {

    /**
     * Resource key that the DRM pushes below address; it is used exactly as written.
     */
    private static final String ID = "com.alipay.sofa.service.hsf.process.MultipleThreadPoolDrm";

    /**
     * Public type with a public field, so the deep copy can still be read by reflection: its class
     * comes from another loader and cannot be cast to Order.
     */
    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        public String             id;
    }

    /**
     * Target whose run always throws the one shared error instance, so the test can check the
     * identity, not just the type, of what the caller receives.
     */
    public static class MissingClassService implements Runnable {
        static final Error MISSING = new NoClassDefFoundError("com/example/Missing");

        public void run() {
            throw MISSING;
        }
    }

    @Test
    public void poolsFollowTheSwitchAndCallsCrossClassLoaders() throws Exception {
        new MultipleThreadPoolDrm().init();
        // Opens the per-application switch for appA and closes it for appB; reading it back shows
        // the stored value with a trailing separator.
        DRMClient.getInstance().push(ID, "multipleTimeoutSwitch", "appA:open;appB:close");
        assertEquals("appA:open;appB:close;", new MultipleThreadPoolDrm().getMultipleTimeoutSwitch());
        // A closed application falls back to the shared default pool, while an open one gets a
        // different pool.
        assertSame(MultipleThreadPoolManager.getDefaultThreadPool(),
            MultipleThreadPoolManager.getThreadPoolWhenAsync("appB"));
        assertNotSame(MultipleThreadPoolManager.getDefaultThreadPool(),
            MultipleThreadPoolManager.getThreadPoolWhenAsync("appA"));
        // The timeout flag is set to true, checked, then pushed back to false.
        DRMClient.getInstance().push(ID, "timeoutInMultiple", "true");
        assertTrue(MultiDeployUtil.isTimeoutInMultiple());
        DRMClient.getInstance().push(ID, "timeoutInMultiple", "false");

        List<URL> urls = new ArrayList<URL>();
        // Builds a second loader over the same class path with the platform loader as parent, so
        // it defines its own Order class instead of delegating to the test's loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader otherApp = new URLClassLoader(urls.toArray(new URL[0]),
            ClassLoader.getPlatformClassLoader());
        Order order = new Order();
        order.id = "o-1";
        Object copy = new DeepCloner().deepClone(order, otherApp);
        // The copy's class is defined by otherApp, showing the object crossed loaders, and its
        // field value survived the round trip.
        assertSame(otherApp, copy.getClass().getClassLoader());
        assertEquals("o-1", copy.getClass().getField("id").get(copy));
    }

    @Test
    public void providerServerStartsOnceEveryApplicationHasStarted() throws Exception {
        // Finds a free port by binding port 0 and releasing it, so a refused connection later
        // means the server has not bound it yet.
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("rpc_tr_port", String.valueOf(port));
        System.setProperty("deploy_category", "multiple");
        // Two applications are counted, so the listener needs two started events before the port
        // opens.
        System.setProperty("cloudengine.app.count", "2");
        try {
            MultiDeployProviderServerStartListener listener = new MultiDeployProviderServerStartListener();
            SofaRuntimeEvent first = started("appA");
            assertTrue(listener.support(first));
            listener.handleEvent(first);
            // A connection must be refused after only the first event; any successful connect
            // fails the test.
            try {
                new Socket("127.0.0.1", port).close();
                fail("the TR server must wait for every application");
            } catch (ConnectException expected) {
                // not started yet
            }
            listener.handleEvent(started("appB"));
            new Socket("127.0.0.1", port).close();
        } finally {
            // Stops the server from the Guice singleton whether or not the test passed, and clears
            // the deploy properties.
            GuiceSingleton.getGuice().getInstance(NIOProviderServer.class).stopServer();
            System.clearProperty("deploy_category");
            System.clearProperty("cloudengine.app.count");
        }
    }

    @Test
    public void anErrorOfTheTargetReachesTheCallerInTheJvm() throws Exception {
        AlipaySofaServiceProxy serviceProxy = new AlipaySofaServiceProxy(new SofaServiceMetadata(), null);
        serviceProxy.binding(new MissingClassService(), started("appA").getSofaRuntimeContext(),
            started("appB").getSofaRuntimeContext());
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        // Switches the caller's context loader to the platform loader so the check after the call
        // can tell whether the proxy put it back.
        Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader());
        Throwable thrown = null;
        ClassLoader loaderAfterCall;
        try {
            serviceProxy.invoke(null, Runnable.class.getMethod("run"), null);
        } catch (Throwable e) {
            thrown = e;
        } finally {
            // Captured before the real loader is restored, so it shows what the proxy left behind,
            // even when invoke threw.
            loaderAfterCall = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
        // The exact error instance must arrive, not a wrapper or a copy, and the caller's context
        // loader must be back in place.
        assertSame(MissingClassService.MISSING, thrown);
        assertSame(ClassLoader.getPlatformClassLoader(), loaderAfterCall);
    }

    /**
     * Each event reports the given name and the test's own class loader; every other context
     * method returns null.
     */
    private static SofaRuntimeEvent started(final String appName) {
        SofaRuntimeContext context = (SofaRuntimeContext) Proxy.newProxyInstance(
            MultiDeployPoolsTest.class.getClassLoader(), new Class<?>[] { SofaRuntimeContext.class },
            (proxy, method, args) -> {
                if (method.getName().equals("getAppName")) {
                    return appName;
                }
                if (method.getName().equals("getAppClassLoader")) {
                    return MultiDeployPoolsTest.class.getClassLoader();
                }
                return null;
            });
        return new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED, context);
    }
}
