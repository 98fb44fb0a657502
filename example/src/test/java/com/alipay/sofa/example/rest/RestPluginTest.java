/*
 * Starts one container for the whole class and deploys into it the application directory that
 * restAce writes to disk, after choosing a free port and passing it on through the rest.ports
 * system property. The static port and launcher are set once in deploy and shared by every test,
 * and shutdown stops the container and clears the property. Tests reach the running application in
 * two ways. service picks the REST binding adapter and converter out of the container's OSGi
 * services to publish and reference interfaces by hand. bean reads beans from the application's
 * Spring context, where the container has already wired the references.
 */
package com.alipay.sofa.example.rest;

import com.alipay.cloudengine.example.CloudEngineLauncher;
import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.api.client.annotation.RestReferenceAnnotation;
import com.alipay.sofa.rest.api.client.annotation.direct.RestReference;
import com.alipay.sofa.rest.integration.rt.binding.RestBinding;
import com.alipay.sofa.rest.integration.rt.binding.RestBindingParam;
import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;
import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.component.impl.ReferenceImpl;
import com.alipay.sofa.runtime.service.component.impl.ServiceImpl;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.service.BindingConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;

/**
 * In the container: the REST plug-in starts its bootstrap with the deployed
 * application, an application bean gets the bootstrap and publishes itself, the binding adapter
 * publishes a service, and rest references call both over HTTP; a local-first="false" reference
 * reaches every registered node; annotated fields of an application bean get their references.
 */
public class RestPluginTest {

    @Path("/sample")
    public interface SampleRestService {
        @GET
        @Path("/{name}")
        @Produces("text/plain")
        String hello(@PathParam("name") String name);
    }

    public static class SampleRestServiceImpl implements SampleRestService {
        public String hello(String name) {
            return "Hello, " + name;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T service(BundleContext context, Class<?> type, Class<T> impl) throws Exception {
        for (ServiceReference<?> reference : context.getServiceReferences(type.getName(), null)) {
            Object service = context.getService(reference);
            if (impl.isInstance(service)) {
                return (T) service;
            }
        }
        throw new AssertionError("no " + impl + " registered");
    }

    @Path("/greeter")
    public interface Greeter {
        @GET
        @Produces("text/plain")
        String greet();
    }

    /** a bean of the application that publishes itself with the bootstrap it is handed */
    public static class AwareGreeter implements Greeter, RestBootstrapAware {
        /**
         * Adding this bean as a resource serves /greeter on the same server as the rest. That is
         * how the first test reaches it at localhost and the test port without publishing it.
         */
        public void setBootstrap(Bootstrap bootstrap) {
            bootstrap.addResourcesOrProviders(this);
        }

        public String greet() {
            return "greetings from the application";
        }
    }

    @Path("/shop")
    public interface ShopService {
        @GET
        @Produces("text/plain")
        String host();
    }

    /** answers the host the call was sent to */
    public static class ShopServiceImpl implements ShopService {
        /**
         * The JAX-RS runtime fills this for each request, so host() returns the Host header of
         * that call. The header holds the host and port the client dialed, which lets the second
         * test tell the nodes apart.
         */
        @Context
        private HttpHeaders headers;

        public String host() {
            return headers.getHeaderString("Host");
        }
    }

    /** the greeter's reference in the direct style, through the registry */
    public static class GreeterReference extends RestReference.ServiceReference {
        public String basePath() {
            return "";
        }

        public Class<?> interfaceType() {
            return Greeter.class;
        }
    }

    /**
     * RUNTIME retention keeps the annotation visible to reflection on the field at run time; the
     * interface to reference rides on its RestReferenceAnnotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @RestReferenceAnnotation(interfaceType = Greeter.class)
    public @interface AnnotatedGreeter {
    }

    /** a bean of the application whose fields are annotated references */
    public static class GreeterCaller {
        /**
         * Neither field is assigned anywhere in this class, yet the third test calls through both,
         * so their values come from the container when it creates the greeterCaller bean.
         */
        @SuppressWarnings("deprecation")
        @RestReference(GreeterReference.class)
        private Greeter direct;

        @AnnotatedGreeter
        private Greeter annotated;
    }

    /**
     * an application of one module: a bean that publishes itself over REST, a service over
     * binding.rest with a local-first="false" reference, and a bean with annotated references
     */
    private static File restAce() throws Exception {
        // The ace sits under cloudengine.test.home with the suffix -rest-app, apart from the
        // launcher's home, which ends in -rest. Files are rewritten on each run, and folders that
        // already exist are reused.
        File ace = new File(System.getProperty("cloudengine.test.home", "target/cloudengine-test")
                            + "-rest-app/rest.ace");
        new File(ace, "config").mkdirs();
        new File(ace, "META-INF").mkdirs();
        new File(ace, "lib").mkdirs();
        write(new FileOutputStream(new File(ace, "config/sofa-config.properties")),
            "app_name=rest\nrun_mode=default\n");
        write(new FileOutputStream(new File(ace, "META-INF/MANIFEST.MF")),
            "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                    + "Bundle-SymbolicName: com.alipay.sofa.example.rest\nBundle-Version: 1.0.0\n");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Module-Name", "com.alipay.sofa.example.rest.module");
        JarOutputStream module = new JarOutputStream(new FileOutputStream(new File(ace,
            "lib/rest-module.jar")), manifest);
        // The Spring XML is the jar's only entry. write closes the JarOutputStream, which also
        // ends the entry and finishes the jar, so no closeEntry or finish call is needed.
        module.putNextEntry(new JarEntry("META-INF/spring/rest.xml"));
        write(module, "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                      + " xmlns:sofa=\"http://www.alipay.com/schema/service\">"
                      + "<bean id=\"greeter\" class=\"" + AwareGreeter.class.getName() + "\"/>"
                      + "<bean id=\"shop\" class=\"" + ShopServiceImpl.class.getName() + "\"/>"
                      + "<sofa:service ref=\"shop\" interface=\"" + ShopService.class.getName()
                      + "\"><sofa:binding.rest/></sofa:service>"
                      + "<sofa:reference id=\"shopReference\" interface=\""
                      + ShopService.class.getName() + "\" local-first=\"false\">"
                      + "<sofa:binding.rest/></sofa:reference>"
                      + "<bean id=\"greeterCaller\" class=\"" + GreeterCaller.class.getName()
                      + "\"/></beans>\n");
        return ace;
    }

    /**
     * Encodes the text as UTF-8 and closes the stream even when the write fails, so each stream
     * passed in serves exactly one write.
     */
    private static void write(OutputStream out, String text) throws Exception {
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static int                 port;

    private static CloudEngineLauncher launcher;

    @BeforeClass
    public static void deploy() throws Exception {
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so the REST
        // server can take the port, and rest.ports is set before the launcher starts.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        System.setProperty("rest.ports", String.valueOf(port));
        launcher = new CloudEngineLauncher(new File(System.getProperty("cloudengine.test.home",
            "target/cloudengine-test") + "-rest"));
        launcher.start();
        launcher.deploy(restAce());
    }

    @AfterClass
    public static void shutdown() throws Exception {
        launcher.shutdown();
        System.clearProperty("rest.ports");
    }

    /**
     * Gets the runtime context of the application named rest (the app_name written in restAce),
     * takes the first Spring component its component manager holds, and asks that component's
     * ApplicationContext for the bean. With no Spring component, iterator().next() throws
     * NoSuchElementException.
     */
    private static Object bean(String name) {
        SofaRuntimeContext context = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext("rest");
        return ((ApplicationContext) context.getComponentManager()
            .getComponentInfosByType(SpringComponent.SPRING_COMPONENT_TYPE).iterator().next()
            .getImplementation().getTarget()).getBean(name);
    }

    @Test
    public void deployedApplicationServesRest() throws Exception {
        BundleContext context = launcher.getContext();
        BindingAdapter adapter = service(context, BindingAdapter.class,
            com.alipay.sofa.rest.integration.rt.binding.RestBindingAdapter.class);
        BindingConverter converter = service(context, BindingConverter.class,
            com.alipay.sofa.rest.integration.rt.binding.RestBindingConverter.class);

        SampleRestServiceImpl target = new SampleRestServiceImpl();
        // Publishing with an empty RestBindingParam puts the implementation on the container's
        // REST server, so /sample answers from then on.
        adapter.outBinding(new ServiceImpl("", SampleRestService.class, InterfaceMode.api, target),
            new RestBinding(new RestBindingParam()), target, null);
        RestBindingParam param = new RestBindingParam();
        // The base path names the container's server; if deploy picked port 51234, it is
        // localhost:51234. The converter turns the param into a binding, and inBinding returns a
        // proxy of the interface that calls that address.
        param.setBasePath("localhost:" + port);
        SampleRestService reference = (SampleRestService) adapter.inBinding(new ReferenceImpl("",
            SampleRestService.class, InterfaceMode.api, false, false), converter.convert(param,
            null), null);

        Assert.assertEquals("Hello, CloudEngine", reference.hello("CloudEngine"));

        // The greeter was never published through the adapter, so this answer shows that
        // AwareGreeter added itself through setBootstrap.
        Greeter greeter = (Greeter) adapter.inBinding(new ReferenceImpl("", Greeter.class,
            InterfaceMode.api, false, false), converter.convert(param, null), null);
        Assert.assertEquals("greetings from the application", greeter.greet());
    }

    /** With a second node of the service in the registry, calls reach both nodes */
    @Test
    public void notLocalFirstReferenceReachesRegistryNodes() throws Exception {
        RegistryService.Data node = new RegistryService.Data();
        node.setIp("127.0.0.1");
        node.setPort(port);
        node.setId(ShopService.class.getName());
        ClusterService.getRegistryService().register("other",
            new RegistryService.Key(ShopService.class.getName()), node);
        ShopService shop = (ShopService) bean("shopReference");
        Set<String> hosts = new HashSet<String>();
        // Makes up to 40 calls 50 ms apart, at most about 2 s of sleep, and stops as soon as two
        // distinct hosts are seen. This gives the registration time to reach the reference and
        // gives calls chances to land on both nodes.
        for (int i = 0; i < 40 && hosts.size() < 2; i++) {
            hosts.add(shop.host());
            Thread.sleep(50);
        }
        Assert.assertTrue(hosts.toString(), hosts.contains("127.0.0.1:" + port));
        Assert.assertEquals(hosts.toString(), 2, hosts.size());
    }

    /** Both kinds of annotated fields of an application bean call the service */
    @Test
    public void annotatedFieldsCallTheService() {
        // The bean comes from the application's Spring context, so its fields hold what the
        // container injected; each field must reach AwareGreeter over REST.
        GreeterCaller caller = (GreeterCaller) bean("greeterCaller");
        Assert.assertEquals("greetings from the application", caller.direct.greet());
        Assert.assertEquals("greetings from the application", caller.annotated.greet());
    }
}
