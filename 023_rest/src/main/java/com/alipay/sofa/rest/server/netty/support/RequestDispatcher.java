/*
 * Runs one decoded request through the RESTEasy dispatcher. service pushes this server's provider
 * factory for the current thread when the global factory is the thread-local kind. It then settles
 * on a security context: anonymous, or built from HTTP Basic credentials checked by the domain. It
 * pushes that context and the Netty channel context so they can be looked up by type, then invokes
 * the dispatcher. The finally block undoes the pushes in every outcome, including the early 401
 * return, so nothing carries over to the next request served on that thread.
 */
package com.alipay.sofa.rest.server.netty.support;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.security.Principal;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.core.ThreadLocalResteasyProviderFactory;
import org.jboss.resteasy.plugins.server.embedded.SecurityDomain;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.util.Base64;

/**
 * Hands one decoded request to the RESTEasy dispatcher, with the provider factory and the
 * request's context objects pushed for the current thread.
 */
public class RequestDispatcher {

    protected final SynchronousDispatcher dispatcher;
    /** read directly by the response encoder */
    final ResteasyProviderFactory         providerFactory;
    /**
     * When null, no credentials are checked and every request runs with the anonymous context;
     * when set, a request without accepted Basic credentials is answered 401.
     */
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
        // The result is kept so the finally block pops only when this call pushed, which keeps
        // push and pop paired on the thread.
        boolean threadLocal = ResteasyProviderFactory.getInstance() instanceof ThreadLocalResteasyProviderFactory;
        if (threadLocal) {
            ThreadLocalResteasyProviderFactory.push(providerFactory);
        }
        try {
            SecurityContext securityContext = ANONYMOUS;
            if (domain != null) {
                securityContext = authenticate(request);
                // Null covers a missing or non-Basic header, undecodable credentials, a missing
                // colon and a rejected login; each gets 401 and the dispatcher is never called.
                if (securityContext == null) {
                    response.sendError(Response.Status.UNAUTHORIZED.getStatusCode());
                    // Returning here still runs the finally block, so the provider factory pushed
                    // above is popped even though no context was pushed.
                    return;
                }
            }
            ResteasyProviderFactory.pushContext(SecurityContext.class, securityContext);
            ResteasyProviderFactory.pushContext(ChannelHandlerContext.class, ctx);
            if (handleNotFound) {
                dispatcher.invoke(request, response);
            } else {
                dispatcher.invokePropagateNotFound(request, response);
            }
        } finally {
            // Clearing the context data drops the security and channel contexts pushed above, so a
            // reused thread does not carry them into the next request.
            ResteasyProviderFactory.clearContextData();
            if (threadLocal) {
                ThreadLocalResteasyProviderFactory.pop();
            }
        }
    }

    /** checks Basic credentials against the domain; null when they are missing or rejected */
    private SecurityContext authenticate(HttpRequest request) {
        String header = request.getHttpHeaders().getRequestHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        String prefix = "Basic ";
        // The scheme is matched case-insensitively, so "basic " and "BASIC " pass too; any other
        // scheme yields null and thus 401.
        if (header == null || !header.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        final Principal principal;
        try {
            // Whitespace after the prefix is trimmed before decoding; a decode failure surfaces as
            // IOException and is caught below like bad credentials.
            String decoded = new String(Base64.decode(header.substring(prefix.length()).trim()), "UTF-8");
            // Only the first colon splits the pair, so a password may contain colons: "u:p:q"
            // gives user "u" and password "p:q", while a user name cannot contain one.
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            principal = domain.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
        if (principal == null) {
            return null;
        }
        // Role checks ask the domain on each call, using the principal captured here.
        return new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(String role) {
                return domain.isUserInRole(principal, role);
            }

            @Override
            public boolean isSecure() {
                // Reports false even when the server was set up for HTTPS, since the channel is
                // not examined.
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                return SecurityContext.BASIC_AUTH;
            }
        };
    }

    /** used when no security domain is set: every caller is anonymous and the channel is plain */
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
