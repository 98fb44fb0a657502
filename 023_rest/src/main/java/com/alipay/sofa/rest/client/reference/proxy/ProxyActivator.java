/*
 * Connects a generated proxy's interceptor to live RESTEasy invokers. activate builds a
 * SofaRestWebTarget from the client, copies the client config properties onto it, applies an
 * optional fixed port and packs target and definition into a Conf. doActivate then builds one
 * invoker per intercepted method, wraps each in SmartMethodInvoker, installs the map on the
 * interceptor, which is what makes it usable, and subscribes to the registry if one is available.
 * It must run after ProxyGenerator has created the interceptor.
 */
package com.alipay.sofa.rest.client.reference.proxy;

import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.client.ClientConfig;
import com.alipay.sofa.rest.client.SofaRestWebTarget;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.common.utils.ServiceIdGenerator;
import com.alipay.sofa.rest.config.SofaConfig;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.client.Client;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.internal.ClientConfiguration;
import org.jboss.resteasy.client.jaxrs.internal.proxy.ClientInvoker;
import org.jboss.resteasy.client.jaxrs.internal.proxy.MethodInvoker;
import org.jboss.resteasy.client.jaxrs.internal.proxy.SubResourceInvoker;
import org.jboss.resteasy.util.IsHttpMethod;
import org.slf4j.Logger;

/**
 * client proxy activator
 *
 */
public class ProxyActivator {

    /**
     * slf4j logger for ProxyActivator
     */
    private static final Logger logger = RestLoggerFactory.getLogger(ProxyActivator.class);

    /**
     * Its properties are copied onto every client configuration passed to activate.
     */
    private ClientConfig        clientConfig;

    /**
     * constructor
     *
     * @param clientConfig client config
     */
    @Inject
    public ProxyActivator(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * perform proxy activation logic
     *
     * @param referenceMethodInterceptor reference method interceptor
     * @param referenceDefinition       client reference definition
     * @param client resteasy client instance
     */
    public void activate(ReferenceMethodInterceptor referenceMethodInterceptor,
                         ReferenceDefinition referenceDefinition, Client client) {

        //init WebTarget
        ClientConfiguration resteasyClientConfiguration = (ClientConfiguration) client
            .getConfiguration();
        // The casts assume a RESTEasy client; another JAX-RS implementation fails with
        // ClassCastException. The properties go onto the client's own configuration object.
        resteasyClientConfiguration.setProperties(clientConfig.getProperties());
        SofaRestWebTarget base = new SofaRestWebTarget((ResteasyClient) client,
            resteasyClientConfiguration, referenceDefinition);

        // -1 means no fixed port; any other value, including 0, is set on the target.
        if (referenceDefinition.getFixedPort() != -1) {
            base.setFixedPort(referenceDefinition.getFixedPort());
        }

        //config attributes for proxy
        Conf conf = new Conf(Thread.currentThread().getContextClassLoader(), base,
            referenceDefinition, null, null);
        // Null default consume and produce media types are passed to ProxyConfig.
        doActivate(referenceMethodInterceptor, conf);
    }

    /**
     * activate interface's methods
     *
     * @param referenceMethodInterceptor reference method interceptor
     * @param conf    proxy configuration
     */
    public void doActivate(ReferenceMethodInterceptor referenceMethodInterceptor, Conf conf) {
        Class iface = conf.getReferenceDefinition().getItf();
        ResteasyWebTarget base = conf.getWebTarget();

        // A class-level @Path is appended once to the base target; "" and "/" are skipped.
        // Example: @Path("users") on the interface turns base into base/users for every method
        // invoker.
        if (iface.isAnnotationPresent(Path.class)) {
            javax.ws.rs.Path path = (Path) iface.getAnnotation(Path.class);
            if (!path.value().equals("") && !path.value().equals("/")) {
                base = base.path(path.value());
            }
        }
        Map<Method, MethodInvoker> methodMap = Maps.newHashMap();
        for (Method method : referenceMethodInterceptor.getMethods()) {
            Set<String> httpMethods = IsHttpMethod.getHttpMethods(method);
            MethodInvoker invoker;
            // A method with no HTTP verb, a @Path and an interface return type is a sub-resource
            // locator; everything else must carry exactly one verb, or createClientInvoker throws.
            // These branches match the two cases ProxyGenerator admits.
            if ((httpMethods == null || httpMethods.size() == 0) && method.isAnnotationPresent(Path.class)
                && method.getReturnType().isInterface()) {
                invoker = new SubResourceInvoker(base, method, conf);
            } else {
                Object o = createClientInvoker(iface, method, base, conf);
                invoker = (MethodInvoker) o;
            }
            // The wrapper decides per call whether the invoker runs synchronously or on the async
            // executor.
            invoker = new SmartMethodInvoker(conf, invoker, method);
            methodMap.put(method, invoker);
        }
        // The map is filled completely before it is handed over, and handing it over is what makes
        // isActivated true.
        referenceMethodInterceptor.setMethodMap(methodMap);

        RegistryService registryService = null;
        // If the registry lookup throws, a warning is logged and subscription is skipped; the
        // proxy still works against the web target.
        try {
            registryService = ClusterService.getRegistryService();
        } catch (RuntimeException e) {
            logger.warn("Service subscription function is disabled," + "Cause by {}",
                    e.getMessage());
        }

        if (registryService != null) {
            // The subscription key is the service id built from the interface name and the
            // definition's unique id.
            registryService.subscribe(SofaConfig.getAppName(),
                    new RegistryService.Key(ServiceIdGenerator.generateServiceId(iface.getName(), conf
                    .getReferenceDefinition().getUniqueId()))
            );
        }

        logger.debug(referenceMethodInterceptor + " is activated.");
    }

    /**
     * create client invoker for resteasy
     *
     * @param clazz            interface's type
     * @param method            method
     * @param base              web target
     * @param config    proxy configuration
     * @return            resteasy client invoker
     */
    private <T> ClientInvoker createClientInvoker(Class<T> clazz, Method method,
                                                  ResteasyWebTarget base, Conf config) {
        Set<String> httpMethods = IsHttpMethod.getHttpMethods(method);
        // Rejects zero or several verbs, e.g. a method carrying both @GET and @POST.
        if (httpMethods == null || httpMethods.size() != 1) {
            throw new RuntimeException(
                "You must use at least one, but no more than one http method annotation on: "
                        + method.toString());
        }

        ClientInvoker invoker = new ClientInvoker(base, clazz, method, config);
        // The set holds exactly one element here, so this is the method's only verb.
        invoker.setHttpMethod(httpMethods.iterator().next());
        return invoker;
    }

}
