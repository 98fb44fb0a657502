/* Stand-in for the RPC core's TR provider server: a remoting server on the TR port (rpc_tr_port, default 12200)
 * with the TR user processors and the HTTP paths the plug-ins register (HttpProcessorRegistrar), a worker pool,
 * and the published providers (metadata, service objects and their methods by name and argument types) in the
 * data store under COMPONENT_NAME. */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.remoting.rpc.RpcServer;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.integration.CEServiceAdapter;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.runtime.spi.server.http.HttpProcessorRegistrar;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Singleton
public class NIOProviderServer implements ProviderServer {

    public static final String COMPONENT_NAME = "NIOProviderServer";

    private static final String COMPONENT_NAME_WS = "com.alipay.sofa.rpc.remoting.ws.impl.XFireJettyProviderServer";

    @Inject
    private DataStoreService   dataStoreService;

    @Inject(optional = true)
    private Set<UserProcessor> processors     = Collections.emptySet();

    private RpcServer          server;

    public int getPort() {
        return Integer.parseInt(System.getProperty("rpc_tr_port", "12200"));
    }

    @Override
    public synchronized void startServer() {
        if (server != null) {
            return;
        }
        ThreadPoolExecutor pool = new ThreadPoolExecutor(20, 200, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1000));
        dataStoreService.put(COMPONENT_NAME, "_threadpool", pool);
        RpcServer rpcServer = new RpcServer(getPort());
        for (UserProcessor<?> processor : processors) {
            rpcServer.registerUserProcessor(processor);
        }
        for (HttpProcessorRegistrar registrar : CEServiceAdapter.getServices(HttpProcessorRegistrar.class)) {
            rpcServer.registerHttpProcessor(registrar.getPath(), registrar.getProcessor());
        }
        rpcServer.start();
        server = rpcServer;
        SofaRuntimeAdapter.postEvent(new RpcEvent(RpcEvent.Type.SERVER_STARTED, pool));
    }

    @Override
    public synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
            ThreadPoolExecutor pool = (ThreadPoolExecutor) dataStoreService.get(COMPONENT_NAME,
                "_threadpool");
            if (pool != null) {
                pool.shutdown();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void registerProvider(ServiceMetadata metadata) {
        String name = metadata.getUniqueName();
        Object target = metadata.getTarget();
        Map<String, Method> methods = new ConcurrentHashMap<String, Method>();
        for (Method method : target.getClass().getMethods()) {
            StringBuilder key = new StringBuilder(method.getName());
            for (Class<?> type : method.getParameterTypes()) {
                key.append(type.getName());
            }
            methods.put(key.toString(), method);
        }
        store("_metadatas").put(name, metadata);
        // the binding adapters and the request processors look every provider up in the WS store too
        store(COMPONENT_NAME_WS, "_metadatasWS").put(name, metadata);
        store("_works").put(name, target);
        store("_workermethods").put(name, methods);
        ClassLoader loader = metadata.getAppClassLoader() != null ? metadata.getAppClassLoader()
            : target.getClass().getClassLoader();
        SofaRuntimeAdapter.registerAppClassLoaderByService(name, loader);
    }

    @Override
    public synchronized void unregisterProvider(ServiceMetadata metadata) {
        String name = metadata.getUniqueName();
        store("_metadatas").remove(name);
        store(COMPONENT_NAME_WS, "_metadatasWS").remove(name);
        store("_works").remove(name);
        store("_workermethods").remove(name);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> store(String key) {
        return store(COMPONENT_NAME, key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> store(String component, String key) {
        Map<String, Object> map = (Map<String, Object>) dataStoreService.get(component, key);
        if (map == null) {
            map = new ConcurrentHashMap<String, Object>();
            dataStoreService.put(component, key, map);
        }
        return map;
    }
}
