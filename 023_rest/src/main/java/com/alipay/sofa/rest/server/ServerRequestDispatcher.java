/*
 * Request dispatcher that runs RESTEasy request handling under a chosen class loader. For each
 * request it swaps the thread's context class loader to the application loader, delegates to the
 * parent service method, and restores the previous loader afterwards. A null loader skips the swap
 * entirely, leaving the current context loader in place while the request is handled.
 */
package com.alipay.sofa.rest.server;

import com.alipay.sofa.rest.server.netty.support.RequestDispatcher;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;

import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.plugins.server.embedded.SecurityDomain;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class ServerRequestDispatcher extends RequestDispatcher {
    private ClassLoader appClassLoader;

    public ServerRequestDispatcher(final ClassLoader classLoader,
                                    SynchronousDispatcher dispatcher,
                                   ResteasyProviderFactory providerFactory,
                                   SecurityDomain domain) {
        super(dispatcher, providerFactory, domain);
        this.appClassLoader = classLoader;

    }

    @Override
    public void service(ChannelHandlerContext ctx,
                        HttpRequest request,
                        HttpResponse response,
                        boolean handleNotFound) throws IOException {
        //处理请求期间，设置当前线程类加载器为Application的类加载器。
        if (appClassLoader == null) {
            super.service(ctx, request, response, handleNotFound);
        } else {
            // The previous loader is saved so it can be put back once handling ends.
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(appClassLoader);
            try {
                super.service(ctx, request, response, handleNotFound);
            } finally {
                // Runs in finally, so the thread returns to its old loader even when handling
                // throws.
                Thread.currentThread().setContextClassLoader(old);
            }
        }
    }
}
