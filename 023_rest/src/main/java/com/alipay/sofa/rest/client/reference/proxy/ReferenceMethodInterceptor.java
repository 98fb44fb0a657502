/*
 * Serves as the InvocationHandler behind proxies built by ProxyGenerator. It holds the restful
 * methods chosen there and, once ProxyActivator calls setMethodMap, a map from each method to its
 * invoker. Before that map exists, or for methods not in it, only equals, hashCode and toString
 * are answered locally; any other call throws.
 */
package com.alipay.sofa.rest.client.reference.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.jboss.resteasy.client.jaxrs.internal.proxy.MethodInvoker;

/**
 * the client reference method interceptor to represent the web service
 *
 */
public class ReferenceMethodInterceptor implements InvocationHandler {

    private Set<Method>           methods;
    private Map<Method, MethodInvoker> methodMap;
    private Class<?>              clazz;

    public ReferenceMethodInterceptor(Class iface, Set<Method> methods) {
        this.methods = methods;
        this.clazz = iface;
    }

    //CHECKSTYLE:OFF
    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        MethodInvoker clientInvoker = null;
        if (methodMap != null) {
            clientInvoker = methodMap.get(method);
        }
        // Object methods are answered here only when the map has no invoker for them: equals
        // compares proxy identity and hashCode uses this interceptor's hash.
        if (clientInvoker == null) {
            if (method.getName().equals("equals"))
                return o == args[0];
            if (method.getName().equals("hashCode"))
                return this.hashCode();
            if (method.getName().equals("toString")
                && (args == null || args.length == 0))
                return this.toString();
        }
        // This also covers every call made before activation, since a null map leaves
        // clientInvoker null.
        if (clientInvoker == null)
            throw new RuntimeException("Could not find a method for: " + method);
        if(!isActivated()) {
            throw new RuntimeException("client service reference has not been activated yet!");
        }
        // Delegates to the SmartMethodInvoker built for this method by ProxyActivator.
        return clientInvoker.invoke(args);
    }

    //CHECKSTYLE:ON

    public Set<Method> getMethods() {
        return methods;
    }

    public boolean isActivated() {
        return methodMap != null;
    }

    /**
     * Setting a non-null map is what activates the interceptor.
     */
    public void setMethodMap(Map<Method, MethodInvoker> methodMap) {
        this.methodMap = methodMap;
    }

    @Override
    public String toString() {
        return "sofa rest proxy method interceptor for " + clazz.getName();
    }

}
