/* Stand-in for the RPC core's service starter: it puts the provider filter chain, ending in the implementation,
 * on each server of the service, starts the servers and registers the service with its registries, unless the
 * LDC publish decision keeps it out of this zone. */
package com.alipay.sofa.rpc.bootstrap;

import com.alipay.sofa.rpc.common.utils.ClassUtils;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.filter.FilterChain;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.ldc.LdcProviderManager;
import com.alipay.sofa.rpc.registry.RegistryFactory;
import com.alipay.sofa.rpc.server.Server;
import com.alipay.sofa.rpc.server.ServerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProviderBootstrap<T> {

    private final ProviderConfig<T> providerConfig;

    private volatile boolean        exported;

    public ProviderBootstrap(ProviderConfig<T> providerConfig) {
        this.providerConfig = providerConfig;
    }

    public ProviderConfig<T> getProviderConfig() {
        return providerConfig;
    }

    /**
     * Exports at once; SOFARPC's default provider bootstrap first waits out a positive delay from
     * the provider config.
     */
    public synchronized void export() {
        if (exported) {
            return;
        }
        FilterChain chain = FilterChain.buildProviderChain(providerConfig, new FilterInvoker(providerConfig) {
            @Override
            public SofaResponse invoke(SofaRequest request) throws SofaRpcException {
                return invokeTarget(request);
            }
        });
        for (ServerConfig serverConfig : providerConfig.getServer()) {
            Server server = ServerFactory.getServer(serverConfig);
            server.registerProcessor(providerConfig, chain);
            // Starts every server; SOFARPC's default provider bootstrap starts a server only when
            // its config is set to auto start.
            server.start();
        }
        if (providerConfig.isRegister() && providerConfig.getRegistry() != null
            && LdcProviderManager.getInstance().needToPublishToRegistry(providerConfig)) {
            for (RegistryConfig registryConfig : providerConfig.getRegistry()) {
                RegistryFactory.getRegistry(registryConfig).register(providerConfig);
            }
        }
        exported = true;
    }

    private SofaResponse invokeTarget(SofaRequest request) {
        SofaResponse response = new SofaResponse();
        Object ref = providerConfig.getRef();
        try {
            String[] sigs = request.getMethodArgSigs() == null ? new String[0] : request.getMethodArgSigs();
            Class<?>[] types = new Class<?>[sigs.length];
            for (int i = 0; i < sigs.length; i++) {
                types[i] = primitive(sigs[i]);
            }
            Method method = ref.getClass().getMethod(request.getMethodName(), types);
            method.setAccessible(true);
            response.setAppResponse(method.invoke(ref, request.getMethodArgs()));
        } catch (InvocationTargetException e) {
            response.setAppResponse(e.getCause());
        } catch (Exception e) {
            response.setErrorMsg("Invoke " + request.getMethodName() + " failed: " + e);
        }
        return response;
    }

    private static Class<?> primitive(String name) {
        switch (name) {
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "boolean":
                return boolean.class;
            case "double":
                return double.class;
            case "float":
                return float.class;
            case "short":
                return short.class;
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            default:
                return ClassUtils.forName(name);
        }
    }

    public synchronized void unExport() {
        if (!exported) {
            return;
        }
        if (providerConfig.isRegister() && providerConfig.getRegistry() != null) {
            for (RegistryConfig registryConfig : providerConfig.getRegistry()) {
                RegistryFactory.getRegistry(registryConfig).unRegister(providerConfig);
            }
        }
        for (ServerConfig serverConfig : providerConfig.getServer()) {
            ServerFactory.getServer(serverConfig).unRegisterProcessor(providerConfig);
        }
        exported = false;
    }
}
