/* Stand-in for the RPC core's reference starter: it subscribes the registries into the cluster's address holder
 * and hands out a proxy of the interface whose calls become SofaRequests through the cluster. */
package com.alipay.sofa.rpc.bootstrap;

import com.alipay.sofa.rpc.client.Cluster;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.registry.Registry;
import com.alipay.sofa.rpc.registry.RegistryFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class ConsumerBootstrap<T> {

    private final ConsumerConfig<T> consumerConfig;

    private final Cluster           cluster;

    private volatile T              proxy;

    public ConsumerBootstrap(ConsumerConfig<T> consumerConfig) {
        this.consumerConfig = consumerConfig;
        this.cluster = new Cluster(this);
    }

    public ConsumerConfig<T> getConsumerConfig() {
        return consumerConfig;
    }

    public Cluster getCluster() {
        return cluster;
    }

    @SuppressWarnings("unchecked")
    public synchronized T refer() {
        if (proxy != null) {
            return proxy;
        }
        if (consumerConfig.getProviderInfoListener() == null) {
            consumerConfig.setProviderInfoListener(cluster.getAddressHolder());
        }
        // A direct URL here only skips the registries; SOFARPC's default consumer bootstrap turns
        // it into its own direct provider group.
        boolean direct = consumerConfig.getDirectUrl() != null && !consumerConfig.getDirectUrl().isEmpty();
        if (!direct && consumerConfig.isSubscribe() && consumerConfig.getRegistry() != null) {
            for (RegistryConfig registryConfig : consumerConfig.getRegistry()) {
                Registry registry = RegistryFactory.getRegistry(registryConfig);
                List<ProviderGroup> groups = registry.subscribe(consumerConfig);
                if (groups != null) {
                    for (ProviderGroup group : groups) {
                        cluster.getAddressHolder().updateProviders(group);
                    }
                }
            }
        }
        cluster.init();
        final Class<?> interfaceClass = consumerConfig.getProxyClass();
        // Always a JDK proxy here; SOFARPC's default consumer bootstrap builds the proxy through
        // the proxy extension that the consumer config names.
        proxy = (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] { interfaceClass },
            new InvocationHandler() {
                @Override
                public Object invoke(Object target, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return invokeRemote(method, args);
                }
            });
        return proxy;
    }

    private Object invokeRemote(Method method, Object[] args) throws Throwable {
        SofaRequest request = new SofaRequest();
        request.setInterfaceName(consumerConfig.getInterfaceId());
        request.setTargetServiceUniqueName(ConfigUniqueNameGenerator.getUniqueName(consumerConfig));
        request.setMethod(method);
        request.setMethodName(method.getName());
        request.setMethodArgs(args == null ? new Object[0] : args);
        Class<?>[] types = method.getParameterTypes();
        String[] sigs = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            sigs[i] = types[i].getName();
        }
        request.setMethodArgSigs(sigs);
        request.setInvokeType(consumerConfig.getInvokeType());
        try {
            SofaResponse response = cluster.invoke(request);
            if (response.isError()) {
                throw new SofaRpcException(response.getErrorMsg());
            }
            Object result = response.getAppResponse();
            if (result instanceof Throwable) {
                throw (Throwable) result;
            }
            return result;
        } finally {
            RpcInternalContext.removeContext();
        }
    }

    /**
     * Unsubscribes and destroys even when refer never ran; SOFARPC's default consumer bootstrap
     * returns at once while no proxy exists.
     */
    public synchronized void unRefer() {
        if (consumerConfig.getRegistry() != null) {
            for (RegistryConfig registryConfig : consumerConfig.getRegistry()) {
                RegistryFactory.getRegistry(registryConfig).unSubscribe(consumerConfig);
            }
        }
        cluster.destroy();
        proxy = null;
    }
}
