package com.alipay.sofa.rest.spring;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.integration.rt.module.SofaRestGuice;
import com.alipay.sofa.rest.spring.config.resolve.RestClientConfigurer;
import com.alipay.sofa.rest.spring.config.resolve.RestServerConfigurer;
import com.alipay.sofa.rest.spring.lifecycle.SofaRestDeployedNotifier;
import com.alipay.sofa.rest.spring.module.SpringRestGuice;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

/**
 * An application context with the REST post-processor: the rest-server and rest-client beans get
 * the bootstrap and configure it, the bootstrap starts when the context is refreshed, and a @Path
 * bean is served from the bean factory.
 */
public class SpringIntegrationTest {

    @Path("/echo")
    public interface EchoService {
        @GET
        @Path("/{text}")
        @Produces("text/plain")
        String echo(@PathParam("text") String text);
    }

    public static class EchoServiceImpl implements EchoService {
        public String echo(String text) {
            return text;
        }
    }

    /** a resource served from its Spring bean */
    @Path("/beans")
    public static class BeanResource {
        private String greeting;

        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }

        @GET
        @Produces("text/plain")
        public String greet() {
            return greeting;
        }
    }

    @Test
    public void contextConfiguresAndStartsBootstrap() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        RestBootstrap bootstrap = new RestBootstrap("spring-app");
        GenericApplicationContext context = new GenericApplicationContext();
        try {
            bootstrap.addResourcesOrProviders(new EchoServiceImpl());
            context.addBeanFactoryPostProcessor(SofaRestGuice.getSingleton().getInjector()
                .getInstance(SofaBeanFactoryPostProcessor.class));
            context.registerBeanDefinition("rest-server", BeanDefinitionBuilder
                .genericBeanDefinition(RestServerConfigurer.class).addPropertyValue("port", port)
                .addPropertyValue("rootPath", "api").getBeanDefinition());
            context.registerBeanDefinition("rest-client", BeanDefinitionBuilder
                .genericBeanDefinition(RestClientConfigurer.class)
                .addPropertyValue("connections", 3).getBeanDefinition());
            context.registerBeanDefinition("notifier", BeanDefinitionBuilder
                .genericBeanDefinition(SofaRestDeployedNotifier.class)
                .addConstructorArgValue(bootstrap).getBeanDefinition());
            context.registerBeanDefinition("beanResource", BeanDefinitionBuilder
                .genericBeanDefinition(BeanResource.class).addPropertyValue("greeting", "from a bean")
                .getBeanDefinition());
            context.refresh();

            Assert.assertEquals(3, bootstrap.getRestClientConfig().getConnections());
            EchoService reference = bootstrap.getServiceReference(new ReferenceDefinition()
                .setItf(EchoService.class).setBasePath("localhost:" + port + "/api"));
            Assert.assertEquals("spring", reference.echo("spring"));

            HttpURLConnection outside = (HttpURLConnection) new URL("http://localhost:" + port
                                                                    + "/echo/x").openConnection();
            Assert.assertEquals(404, outside.getResponseCode());

            HttpURLConnection bean = (HttpURLConnection) new URL("http://localhost:" + port
                                                                 + "/api/beans").openConnection();
            Assert.assertEquals("from a bean", new java.util.Scanner(bean.getInputStream(), "UTF-8")
                .useDelimiter("\\A").next());
            Assert.assertTrue(SpringRestGuice.getSingleton().getInjector()
                .getInstance(RestComponentsRegistry.class).getResourceFactories()
                .containsKey("beanResource"));
        } finally {
            context.close();
            bootstrap.stop();
        }
    }
}
