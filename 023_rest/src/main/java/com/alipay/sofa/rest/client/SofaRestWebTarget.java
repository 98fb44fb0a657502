/*
 * Keeps only a path with no scheme or host and turns it into an absolute URI in getUri, where
 * ClusterService picks a provider node for the reference's service. Every request variant calls
 * getUri once, so each invocation builder may go to a different node. Every path, template and
 * parameter override re-wraps the target RESTEasy returns through derive, so the reference
 * definition and fixed port follow the target along the whole builder chain.
 */
package com.alipay.sofa.rest.client;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.common.utils.ServiceIdGenerator;
import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.SelectionContext;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.internal.ClientConfiguration;
import org.jboss.resteasy.client.jaxrs.internal.ClientInvocationBuilder;
import org.jboss.resteasy.client.jaxrs.internal.ClientWebTarget;

/**
 * Web target of a REST reference. It holds only the path of the call; the scheme, host and port
 * come from the node the cluster service picks for each request, among the registered providers
 * of the service, the vip (base path) and the test-url of the reference.
 */
public class SofaRestWebTarget extends ClientWebTarget {

    /**
     * Source of the interface, unique id, local-first flag, vip and test-url used in every node
     * selection.
     */
    private final ReferenceDefinition referenceDefinition;

    /**
     * -1 means no override, so the selected node's own port is used.
     */
    private int                       fixedPort = -1;

    public SofaRestWebTarget(ResteasyClient client, ClientConfiguration configuration,
                             ReferenceDefinition referenceDefinition) {
        // Starts from an empty path; path() calls then build it up on derived targets.
        this(client, UriBuilder.fromPath(""), configuration, referenceDefinition, -1);
    }

    /**
     * Used by derive to carry the definition and port onto a new builder.
     */
    private SofaRestWebTarget(ResteasyClient client, UriBuilder uriBuilder,
                              ClientConfiguration configuration,
                              ReferenceDefinition referenceDefinition, int fixedPort) {
        super(client, uriBuilder, configuration);
        this.referenceDefinition = referenceDefinition;
        this.fixedPort = fixedPort;
    }

    /** every request goes to this port, whatever the selected node publishes */
    public void setFixedPort(int fixedPort) {
        // Only this target, and targets derived from it afterwards, see the new port; targets
        // derived earlier keep the value copied when they were derived.
        this.fixedPort = fixedPort;
    }

    /**
     * Picks the node for this call and puts the target path under the node's context path.
     */
    @Override
    public URI getUri() {
        // Providers are looked up under an id built from the interface name and the unique id.
        String serviceId = ServiceIdGenerator.generateServiceId(referenceDefinition.getItf()
            .getName(), referenceDefinition.getUniqueId());
        Context context = new SelectionContext();
        // The flag is stored as the string true or false.
        context.put(ClusterConstant.LOCAL_FIRST, String.valueOf(referenceDefinition.isLocalFirst()));
        // Vip and test-url enter the context only when set, so an empty string counts as absent.
        if (!Strings.isNullOrEmpty(referenceDefinition.getBasePath())) {
            context.put(ClusterConstant.VIP_URL, referenceDefinition.getBasePath());
        }
        if (!Strings.isNullOrEmpty(referenceDefinition.getTestURL())) {
            context.put(ClusterConstant.TEST_URL, referenceDefinition.getTestURL());
        }
        Node node = ClusterService.select(serviceId, context);
        if (node == null) {
            throw new ProcessingException("No available address of rest service " + serviceId);
        }
        // Null when the node has no metadata or no context path entry; both cases end up as an
        // empty prefix below.
        String contextPath = node.getMetadatas() == null ? null : node.getMetadatas().get(
            ClusterConstant.CONTEXT_PATH_KEY);
        // Builds the relative path; a JAX-RS UriBuilder throws IllegalArgumentException here if
        // any template is still unresolved.
        URI path = uriBuilder.build();
        // The scheme falls back to the cluster default when the node gives none, the node IP wins
        // over its host name, and a fixed port wins over the node's port.
        UriBuilder target = UriBuilder.fromUri(path)
            .scheme(Strings.isNullOrEmpty(node.getProtocol()) ? ClusterConstant.DEFAULT_PROTOCOL
                : node.getProtocol())
            .host(Strings.isNullOrEmpty(node.getIp()) ? node.getHost() : node.getIp())
            .port(fixedPort != -1 ? fixedPort : node.getPort());
        // replacePath drops the path copied from the built URI, sets the context path, then
        // appends the request path: context path /ctx and path /orders/1 give /ctx/orders/1, and
        // the query is kept from the built URI.
        target.replacePath(Strings.nullToEmpty(contextPath)).path(
            Strings.nullToEmpty(path.getRawPath()));
        return target.build();
    }

    @Override
    public Invocation.Builder request() {
        // Throws if the client has been closed, before any node is selected.
        client.abortIfClosed();
        // The URI, and so the node, is fixed at this point for the builder returned.
        return new ClientInvocationBuilder(client, getUri(), configuration);
    }

    @Override
    public Invocation.Builder request(String... acceptedResponseTypes) {
        // Delegates so that a node is selected once and the accepted types are added to that same
        // builder.
        Invocation.Builder builder = request();
        builder.accept(acceptedResponseTypes);
        return builder;
    }

    @Override
    public Invocation.Builder request(MediaType... acceptedResponseTypes) {
        Invocation.Builder builder = request();
        builder.accept(acceptedResponseTypes);
        return builder;
    }

    /** keeps the definition and port on every target derived from this one */
    private ResteasyWebTarget derive(ResteasyWebTarget target) {
        // The new builder comes from the target RESTEasy derived, and fixedPort is copied as it is
        // at this moment.
        return new SofaRestWebTarget(client, target.getUriBuilder(), configuration,
            referenceDefinition, fixedPort);
    }

    @Override
    public ResteasyWebTarget clone() {
        return derive(super.clone());
    }

    /**
     * Each override lets RESTEasy build the changed target and then wraps it; unwrapped, the
     * returned target would keep only a path and never go through node selection.
     */
    @Override
    public ResteasyWebTarget path(String path) {
        return derive(super.path(path));
    }

    @Override
    public ResteasyWebTarget path(Class<?> resource) {
        return derive(super.path(resource));
    }

    @Override
    public ResteasyWebTarget path(Method method) {
        return derive(super.path(method));
    }

    @Override
    public ResteasyWebTarget resolveTemplate(String name, Object value) {
        return derive(super.resolveTemplate(name, value));
    }

    @Override
    public ResteasyWebTarget resolveTemplate(String name, Object value, boolean encodeSlashInPath) {
        return derive(super.resolveTemplate(name, value, encodeSlashInPath));
    }

    @Override
    public ResteasyWebTarget resolveTemplateFromEncoded(String name, Object value) {
        return derive(super.resolveTemplateFromEncoded(name, value));
    }

    @Override
    public ResteasyWebTarget resolveTemplates(Map<String, Object> templateValues) {
        return derive(super.resolveTemplates(templateValues));
    }

    @Override
    public ResteasyWebTarget resolveTemplates(Map<String, Object> templateValues,
                                              boolean encodeSlashInPath) {
        return derive(super.resolveTemplates(templateValues, encodeSlashInPath));
    }

    @Override
    public ResteasyWebTarget resolveTemplatesFromEncoded(Map<String, Object> templateValues) {
        return derive(super.resolveTemplatesFromEncoded(templateValues));
    }

    @Override
    public ResteasyWebTarget matrixParam(String name, Object... values) {
        return derive(super.matrixParam(name, values));
    }

    @Override
    public ResteasyWebTarget queryParam(String name, Object... values) {
        return derive(super.queryParam(name, values));
    }

    @Override
    public ResteasyWebTarget queryParams(MultivaluedMap<String, Object> parameters) {
        return derive(super.queryParams(parameters));
    }

    @Override
    public ResteasyWebTarget queryParamNoTemplate(String name, Object... values) {
        return derive(super.queryParamNoTemplate(name, values));
    }

    @Override
    public ResteasyWebTarget queryParamsNoTemplate(MultivaluedMap<String, Object> parameters) {
        return derive(super.queryParamsNoTemplate(parameters));
    }
}
