package com.alipay.sofa.example.rest;

import com.alipay.cloudengine.example.CloudEngineLauncher;
import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.integration.rt.binding.RestBinding;
import com.alipay.sofa.rest.integration.rt.binding.RestBindingParam;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;
import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.component.impl.ReferenceImpl;
import com.alipay.sofa.runtime.service.component.impl.ServiceImpl;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Jobs C1 and C4 in the container: the REST plug-in starts its bootstrap with the deployed
 * application, an application bean gets the bootstrap and publishes itself, the binding adapter
 * publishes a service, and rest references call both over HTTP.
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
        public void setBootstrap(Bootstrap bootstrap) {
            bootstrap.addResourcesOrProviders(this);
        }

        public String greet() {
            return "greetings from the application";
        }
    }

    /** an application of one module whose only bean publishes itself over REST */
    private static File restAce() throws Exception {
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
        module.putNextEntry(new JarEntry("META-INF/spring/rest.xml"));
        write(module, "<beans xmlns=\"http://www.springframework.org/schema/beans\">"
                      + "<bean id=\"greeter\" class=\"" + AwareGreeter.class.getName() + "\"/>"
                      + "</beans>\n");
        return ace;
    }

    private static void write(OutputStream out, String text) throws Exception {
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Test
    public void deployedApplicationServesRest() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("rest.ports", String.valueOf(port));
        CloudEngineLauncher launcher = new CloudEngineLauncher(new File(System.getProperty(
            "cloudengine.test.home", "target/cloudengine-test") + "-rest"));
        try {
            launcher.start();
            launcher.deploy(restAce());
            BundleContext context = launcher.getContext();
            BindingAdapter adapter = service(context, BindingAdapter.class,
                com.alipay.sofa.rest.integration.rt.binding.RestBindingAdapter.class);
            BindingConverter converter = service(context, BindingConverter.class,
                com.alipay.sofa.rest.integration.rt.binding.RestBindingConverter.class);

            SampleRestServiceImpl target = new SampleRestServiceImpl();
            adapter.outBinding(new ServiceImpl("", SampleRestService.class, InterfaceMode.api,
                target), new RestBinding(new RestBindingParam()), target, null);
            RestBindingParam param = new RestBindingParam();
            param.setBasePath("localhost:" + port);
            SampleRestService reference = (SampleRestService) adapter.inBinding(new ReferenceImpl(
                "", SampleRestService.class, InterfaceMode.api, false, false), converter.convert(
                param, null), null);

            Assert.assertEquals("Hello, CloudEngine", reference.hello("CloudEngine"));

            Greeter greeter = (Greeter) adapter.inBinding(new ReferenceImpl("", Greeter.class,
                InterfaceMode.api, false, false), converter.convert(param, null), null);
            Assert.assertEquals("greetings from the application", greeter.greet());
        } finally {
            launcher.shutdown();
            System.clearProperty("rest.ports");
        }
    }
}
