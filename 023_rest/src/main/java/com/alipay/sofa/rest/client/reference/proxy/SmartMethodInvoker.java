/*
 * Wraps a RESTEasy method invoker and decides on each call whether to run it in the caller's
 * thread or submit it to the client's async executor. The invoke type comes from the reference
 * definition held in the proxy Conf: a method-level setting wins, otherwise the reference-level
 * one is used.
 */
package com.alipay.sofa.rest.client.reference.proxy;

import com.alipay.sofa.rest.api.client.reference.InvokeType;
import com.alipay.sofa.rest.client.reference.MethodMetadata;
import com.alipay.sofa.rest.log.RestLoggerFactory;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.jboss.resteasy.client.jaxrs.internal.proxy.MethodInvoker;
import org.slf4j.Logger;

/**
 * method invoker which supports various invoke type
 */
public class SmartMethodInvoker implements MethodInvoker {

    /**
     * slf4j logger for SmartMethodInvoker
     */
    private static final Logger logger = RestLoggerFactory.getLogger(SmartMethodInvoker.class);

    private final MethodInvoker methodInvoker;
    private final Method        method;
    private Conf                proxyConf;

    /**
     * constructor
     *
     * @param proxyConf        proxy configuration
     * @param methodInvoker    method invoker
     * @param method            method which the invoker will act on
     */
    public SmartMethodInvoker(Conf proxyConf, MethodInvoker methodInvoker, Method method) {
        this.proxyConf = proxyConf;
        this.methodInvoker = methodInvoker;
        this.method = method;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(final Object[] args) {
        InvokeType invokeType = null;
        // The lookup is by name only, so overloaded methods with the same name share one setting.
        MethodMetadata mtdmd = proxyConf.getReferenceDefinition().getMethodMetadata(method.getName());
        if (mtdmd != null && mtdmd.getMtdParam() != null) {
            invokeType = mtdmd.getMtdParam().getInvokeType();
        }
        // Falls back to the reference-wide setting when the method has none or its parameter has
        // no invoke type.
        if (invokeType == null && proxyConf.getReferenceDefinition().getReferenceParam() != null){
            invokeType = proxyConf.getReferenceDefinition().getReferenceParam().getInvokeType();
        }
        logger.debug("method:" + method.getName() + " invokeType:"
                + invokeType);
        // Only FUTURE goes asynchronous; null or any other type runs inline. For FUTURE the caller
        // receives the Future returned by submit rather than the response, so the interface
        // method's return type must be able to hold it.
        if (invokeType == InvokeType.FUTURE) {
            return proxyConf.getWebTarget().getResteasyClient().asyncInvocationExecutor()
                .submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Runs on the executor thread; an exception thrown here is captured by the
                        // Future instead of reaching the caller directly.
                        return SmartMethodInvoker.this.methodInvoker.invoke(args);
                    }
                });
        } else {
            return methodInvoker.invoke(args);
        }
    }

}
