package com.alipay.sofa.rest.client.reference.proxy;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.client.reference.proxy.exceptions.ProxyGenerationException;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import javax.ws.rs.Path;

import org.jboss.resteasy.util.IsHttpMethod;
import org.slf4j.Logger;

/**
 * a proxy factory,which can be used to generate proxy
 * object for a restful interface
 *
 */
public class ProxyGenerator {

    /**
     * slf4j logger for ProxyGenerator
     */
    private static final Logger logger = RestLoggerFactory.getLogger(ProxyGenerator.class);

    /**
     * create restful proxy for a client reference definition
     *
     * @param metadata reference definition
     * @return resolved reference proxy
     */
    public ReferenceProxy createProxy(ReferenceDefinition metadata) {
        try {
            // Every failure, including an IllegalArgumentException or IllegalStateException from
            // the checks below, reaches the caller as ProxyGenerationException.
            return doCreateProxy(metadata);
        } catch (Throwable e) {
            throw new ProxyGenerationException(e);
        }
    }

    /**
     * create a proxy using {@link java.lang.reflect.Proxy#newProxyInstance(java.lang.ClassLoader, java.lang.Class[], java.lang.reflect.InvocationHandler)}
     * for the restful methods of the referenced interface
     *
     * @param referenceDefinition reference definition
     * @return reference proxy
     */
    private ReferenceProxy doCreateProxy(ReferenceDefinition referenceDefinition) {
        // A null definition gives a null proxy, not an exception.
        if (referenceDefinition == null) {
            return null;
        }
        logger.debug("try to generate proxy for " + referenceDefinition);

        Class iface = referenceDefinition.getItf();
        Preconditions.checkArgument(iface != null);

        Set<Method> mtds = Sets.newHashSet();
        for (Method method : iface.getMethods()) {
            Set<String> httpMethods = IsHttpMethod.getHttpMethods(method);
            // Same selection rule as ProxyActivator.doActivate: any HTTP method annotation, or a
            // sub-resource locator. Other interface methods get no invoker, and calling them
            // throws.
            if ((httpMethods != null && httpMethods.size() > 0)
                || (method.isAnnotationPresent(Path.class) && method.getReturnType().isInterface())) {
                mtds.add(method);
            }
        }
        // An interface without a single restful method is rejected here, before any proxy is
        // created.
        Preconditions.checkState(!mtds.isEmpty(), "Reference definition[" + referenceDefinition
                + "] is not a  restful interface!");
        ReferenceMethodInterceptor referenceMethodInterceptor = new ReferenceMethodInterceptor(
            iface, mtds);

        Class<?> intfs[] = { iface };
        // The interface must be visible from the thread context class loader, or newProxyInstance
        // throws.
        Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), intfs,
            referenceMethodInterceptor);
        // The proxy cannot serve calls until ProxyActivator gives the interceptor its method map.
        return new ReferenceProxy(proxy, referenceMethodInterceptor);
    }

    /**
     * encapsulation of a client proxy
     */
    public static class ReferenceProxy {
        private Object                     proxy;
        private ReferenceMethodInterceptor interceptor;

        public ReferenceProxy(Object proxy, ReferenceMethodInterceptor interceptor) {
            this.proxy = proxy;
            this.interceptor = interceptor;
        }

        public Object getProxy() {
            return proxy;
        }

        public ReferenceMethodInterceptor getInterceptor() {
            return interceptor;
        }
    }
}
