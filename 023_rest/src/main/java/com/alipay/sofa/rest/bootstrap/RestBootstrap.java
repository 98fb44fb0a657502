/*
 * Wires the REST runtime through a Guice injector built from the core modules, then drives its
 * lifecycle. The constructor registers this instance with RestBootstrapProvider, starts a RESTEasy
 * deployment whose dispatcher is a MetricSynchronousDispatcher, and runs every
 * BootstrapInstantiationAwarePostProcessor. start() publishes a startup event, starts the client
 * and then the server, and publishes a started event; stop() publishes a close event and stops the
 * server, then the client. Instances passed to addResourcesOrProviders are property-injected and
 * registered in the deployment's registry or provider factory, and their services go to the
 * injector's Server. getServiceReference builds a proxy-backed Reference for an annotated
 * interface and hands it to the Client.
 */
package com.alipay.sofa.rest.bootstrap;

import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.client.Client;
import com.alipay.sofa.rest.client.ClientConfig;
import com.alipay.sofa.rest.client.reference.Reference;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.client.reference.proxy.ProxyGenerator;
import com.alipay.sofa.rest.common.utils.Assert;
import com.alipay.sofa.rest.common.utils.RestClassUtil;
import com.alipay.sofa.rest.common.utils.ServiceIdGenerator;
import com.alipay.sofa.rest.config.SofaConfig;
import com.alipay.sofa.rest.event.EventDispatcher;
import com.alipay.sofa.rest.event.app.SofaRestCloseEvent;
import com.alipay.sofa.rest.event.app.SofaRestStartedEvent;
import com.alipay.sofa.rest.event.app.SofaRestStartupEvent;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.alipay.sofa.rest.module.ModuleManager;
import com.alipay.sofa.rest.server.AbstractRestServer;
import com.alipay.sofa.rest.server.Server;
import com.alipay.sofa.rest.server.ServerConfig;
import com.alipay.sofa.rest.server.event.ServerStartedEvent;
import com.alipay.sofa.rest.server.netty.support.MetricSynchronousDispatcher;
import com.alipay.sofa.rest.server.service.Service;
import com.alipay.sofa.rest.server.service.ServiceDefinition;
import com.alipay.sofa.rest.spi.BootstrapInstantiationAwarePostProcessor;
import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.lang.reflect.Method;
import java.util.Set;

import javax.ws.rs.Path;

import org.jboss.resteasy.plugins.server.resourcefactory.SingletonResource;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.PropertyInjector;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.util.IsHttpMethod;
import org.slf4j.Logger;

public final class RestBootstrap extends Bootstrap {
    private static final Logger logger = RestLoggerFactory.getLogger(RestBootstrap.class);
    /**
     * Built once in the constructor; every Client, Server, config and dispatcher lookup below goes
     * through it.
     */
    private Injector                          injector;
    private EventDispatcher eventDispatcher;
    private ResteasyDeployment deployment;

    /**
     * Defaults to the loader of this class; it is read only in startServer, so setClassLoader has
     * an effect only if it is called before start().
     */
    private ClassLoader classLoader = RestBootstrap.class.getClassLoader();

    public RestBootstrap() {

        injector = Guice.createInjector(new ModuleManager().getCoreModules());
        RestBootstrapProvider provider=injector.getInstance(RestBootstrapProvider.class);
        // Set before the post processors run, so a RestBootstrap resolved through the provider
        // during post-processing is this instance; until this call, the provider's get() fails.
        provider.setBootstrap(this);

        eventDispatcher = injector.getInstance(EventDispatcher.class);
        Preconditions.checkState(eventDispatcher != null, "No event dispatcher found!");

        deployment = injector.getInstance(ResteasyDeployment.class);
        // requests are dispatched through the metrics dispatcher, on the deployment's own factory
        ResteasyProviderFactory providerFactory = new ResteasyProviderFactory();
        // The factory is set before the dispatcher and start(), so the dispatcher and deployment
        // share it; addResourceOrProvider and JSRRSClientProvider later read it back through
        // getProviderFactory.
        deployment.setProviderFactory(providerFactory);
        deployment.setDispatcher(new MetricSynchronousDispatcher(providerFactory));
        // Started here rather than in start(), so resources added afterwards go straight into a
        // running registry.
        deployment.start();

        Provider<Set<BootstrapInstantiationAwarePostProcessor>> bippProvider = injector.getProvider(Key.get(new TypeLiteral<Set<BootstrapInstantiationAwarePostProcessor>>(){}));
        // Post processors run last, after the deployment is started; an empty set runs none.
        for (BootstrapInstantiationAwarePostProcessor bipp :bippProvider.get()) {
            bipp.postProcessAfterInstantiation(this);
        }

    }

    /**
     * Bootstrap of the named application, under which services are published and references
     * subscribed. A blank name keeps the one found by SofaConfig.
     */
    public RestBootstrap(String appName) {
        this();
        // Set after this() returns, so post processors run by the no-arg constructor still see the
        // earlier app name.
        SofaConfig.setAppName(appName);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void start() {
        logger.debug("sofa rest start ...");

        // The startup event goes out before the client or server starts, and the started event
        // only after both return; an exception in either skips the started event.
        eventDispatcher.publishEvent(new SofaRestStartupEvent(deployment));
        startClient();
        startServer();
        eventDispatcher.publishEvent(new SofaRestStartedEvent(deployment));

        logger.info("sofa rest started.");
    }

    private void startClient() {
        logger.info(injector.getInstance(ClientConfig.class).toString());

        logger.debug(" rest client start ...");

        //load and init cluster service
        logger.debug(" rest cluster service init...");
        ClusterService.getRegistryService();

        Client client = injector.getInstance(Client.class);
        // With RestClient, this builds the JAX-RS client and activates references queued by
        // earlier getServiceReference calls.
        client.start();

        logger.info(" rest client started.");
    }

    private void startServer() {
        logger.debug(" rest server start ...");

        Server server = injector.getInstance(Server.class);
        //hand our class loader to the server components
        if(server instanceof AbstractRestServer)
            ((AbstractRestServer)server).setComponentClassLoader(getClassLoader());

        server.start();

        getEventDispatcher().publishEvent(new ServerStartedEvent(server));

        logger.info(" rest server is started.");
    }

    public void stop() {
        logger.debug("sofa rest stop..");

        // The close event is published while the server and client are still running; the server
        // then stops before the client.
        getEventDispatcher().publishEvent(new SofaRestCloseEvent(this));
        injector.getInstance(Server.class).stop();
        injector.getInstance(Client.class).stop();

        logger.info("sofa rest is stopped.");
    }

    /**
     * A null definition yields a null reference, which RestClient.registerReference ignores, so
     * the caller gets null. The cast to T is unchecked, so a wrong T fails at the caller's
     * assignment.
     */
    public <T> T getServiceReference(ReferenceDefinition referenceDefinition) {
        Client client = injector.getInstance(Client.class);
        Reference ref=createServiceReference(referenceDefinition);
        client.registerReference(ref);

        return (T)(ref==null?null:ref.getProxy());
    }

    private Reference createServiceReference(ReferenceDefinition referenceDefinition) {
        if(referenceDefinition==null)
            return null;
        Preconditions.checkArgument(referenceDefinition.getItf() != null, "Interface is required for referenceDefinition!");

        logger.debug("create service reference :{}", referenceDefinition);
        Client client = injector.getInstance(Client.class);

        ProxyGenerator proxyGenerator = injector.getInstance(ProxyGenerator.class);

        Method[] mtds = referenceDefinition.getItf().getMethods();
        // The interface is accepted once any method carries an HTTP method annotation, and the
        // loop returns at that first match; an interface with none falls through to the exception
        // below.
        for (Method mtd : mtds) {
            Set<String> httpmtds = IsHttpMethod.getHttpMethods(mtd);
            if (httpmtds != null && !httpmtds.isEmpty()) {
                Reference ref;
                // Reuses a reference the client already holds for the same interface name and
                // uniqueId. RestClient holds only references queued before start, so two calls
                // before start return the same proxy, while calls after start each create a new
                // one.
                if ((ref= client.getReference(ServiceIdGenerator.generateServiceId(referenceDefinition.getItf().getName(), referenceDefinition.getUniqueId())))==null) {
                    ProxyGenerator.ReferenceProxy refProxy = proxyGenerator.createProxy(referenceDefinition);

                    ref = new Reference(referenceDefinition.getItf(), refProxy.getProxy(), referenceDefinition);
                    // RestClient reads this exact key to find the interceptor it activates.
                    ref.setProperty("rest.client.ref.proxy.mtdInterceptor", refProxy.getInterceptor());

                }
                return ref;
            }
        }

        throw new RuntimeException(referenceDefinition + ". This interface is illegal!");
    }

    /**
     * A null or empty array is a no-op. Class objects are rejected because registration needs
     * instances. Processing stops at the first failure, and the items before it stay registered.
     */
    public void addResourcesOrProviders(Object ...instances) {
        if(instances==null || instances.length<1)
            return;

        for(Object inst: instances) {
            Preconditions.checkArgument(!(inst instanceof Class) , "Instance Required!");
            addResourceOrProvider(inst);
        }
    }

    private void addResourceOrProvider(Object inst) {

        // Checks run in order: a ServiceDefinition first, then providers, then resources, so an
        // object that is both a provider and a resource is registered only as a provider.
        if (inst instanceof ServiceDefinition) {

            ServiceDefinition serviceDefinition = (ServiceDefinition) inst;
            Assert.isTrue(RestClassUtil.isRestResource(serviceDefinition.getServiceObject().getClass()),
                    "Service definition is invalid.service object contained is not restful!");
            logger.debug("add a serviceDefinition of " + inst);

            addRestServiceResource(serviceDefinition.getServiceObject());

            addRestService(serviceDefinition);
        } else if (RestClassUtil.isRestProvider(inst.getClass())) {

            // The provider's fields are injected before registration, so it is ready once the
            // factory hands it out.
            PropertyInjector propertyInjector = deployment.getProviderFactory().getInjectorFactory().createPropertyInjector(RestClassUtil.getTargetClass(inst), deployment.getProviderFactory());
            propertyInjector.inject(inst);

            deployment.getProviderFactory().registerProviderInstance(inst);

        } else if (RestClassUtil.isRestResource(inst.getClass())) {

            addRestServiceResource(inst);

            // One Service is registered per restful interface; with none, the resource is still
            // served but nothing goes to the Server.
            Set<Class> restfulInterfaces = RestClassUtil.getRestfulInterfaces(inst.getClass());
            if (restfulInterfaces.isEmpty())
                logger.warn("!!!No restful interface found in rest resource (" + inst.getClass() + ")!");
            for (Class itf : restfulInterfaces) {
                addRestService(new ServiceDefinition(itf, inst, null));
            }
        } else {
            throw new RuntimeException(inst.getClass().getName() + " is not a rest resource or provider!");
        }
    }

    private void addRestServiceResource(Object service) {

        PropertyInjector propertyInjector = deployment.getProviderFactory().getInjectorFactory().createPropertyInjector(RestClassUtil.getTargetClass(service), deployment.getProviderFactory());

        // Inside a request, context data holds the current request, and injection then also fills
        // request- and response-scoped properties; outside a request, only plain injection runs.
        HttpRequest request = ResteasyProviderFactory.getContextData(HttpRequest.class);
        if (request == null) {
            propertyInjector.inject(service);
        } else {
            HttpResponse response = ResteasyProviderFactory.getContextData(HttpResponse.class);
            propertyInjector.inject(request, response, service);
        }

        logger.info("register rest resource(name:{})", service.getClass().getName());

        Set<Class> restfulInterfaces = RestClassUtil.getClassesWithAnnotation(service.getClass(), Path.class);
        // SingletonResource serves this same instance on every request; the null base means no
        // path prefix is added to the classes annotated with @Path.
        deployment.getRegistry().addResourceFactory(new SingletonResource(service), null, restfulInterfaces.toArray(new Class[restfulInterfaces.size()]));
    }


    private void addRestService(ServiceDefinition definition) {
        injector.getInstance(Server.class).registerService(new Service(definition.getServiceObject(), definition));
    }


    public ServerConfig getRestServerConfig() {

        return injector.getInstance(ServerConfig.class);
    }

    public ClientConfig getRestClientConfig() {

        return injector.getInstance(ClientConfig.class);
    }

    protected EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

}
