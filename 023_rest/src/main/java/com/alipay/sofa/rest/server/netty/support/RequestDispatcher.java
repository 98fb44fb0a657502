package com.alipay.sofa.rest.server.netty.support;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.core.ThreadLocalResteasyProviderFactory;
import org.jboss.resteasy.plugins.server.embedded.SecurityDomain;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * Hands one decoded request to the RESTEasy dispatcher, with the provider factory and the
 * request's context objects pushed for the current thread.
 */
public class RequestDispatcher {

    protected final SynchronousDispatcher dispatcher;
    /** read directly by the response encoder */
    final ResteasyProviderFactory         providerFactory;
    protected final SecurityDomain        domain;

    public RequestDispatcher(SynchronousDispatcher dispatcher,
                             ResteasyProviderFactory providerFactory, SecurityDomain domain) {
        this.dispatcher = dispatcher;
        this.providerFactory = providerFactory;
        this.domain = domain;
    }

    public SynchronousDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * With handleNotFound a request that matches no resource gets a 404 response; otherwise the
     * NotFoundException reaches the caller.
     */
    public void service(ChannelHandlerContext ctx, HttpRequest request, HttpResponse response,
                        boolean handleNotFound) throws IOException {
        boolean threadLocal = ResteasyProviderFactory.getInstance() instanceof ThreadLocalResteasyProviderFactory;
        if (threadLocal) {
            ThreadLocalResteasyProviderFactory.push(providerFactory);
        }
        try {
            ResteasyProviderFactory.pushContext(SecurityContext.class, ANONYMOUS);
            ResteasyProviderFactory.pushContext(ChannelHandlerContext.class, ctx);
            if (handleNotFound) {
                dispatcher.invoke(request, response);
            } else {
                dispatcher.invokePropagateNotFound(request, response);
            }
        } finally {
            ResteasyProviderFactory.clearContextData();
            if (threadLocal) {
                ThreadLocalResteasyProviderFactory.pop();
            }
        }
    }

    /** no authentication on this server: every caller is anonymous and the channel is plain */
    private static final SecurityContext ANONYMOUS = new SecurityContext() {
        @Override
        public Principal getUserPrincipal() {
            return null;
        }

        @Override
        public boolean isUserInRole(String role) {
            return false;
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public String getAuthenticationScheme() {
            return null;
        }
    };
}
