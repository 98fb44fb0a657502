/*
 * Serves a REST resource from a plain Spring XML context and makes one HTTP GET against it. main()
 * registers a RestBootstrap as a singleton, loads rest-spring/rest-spring.xml and refreshes the
 * context, then builds the URL from the port of the bootstrap's first connector and prints the
 * answer. The context and the bootstrap are closed in a finally block, even when the call fails.
 */
package com.alipay.sofa.example.rest;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * 031 in a plain Spring application: a RestBootstrap, then a context from
 * rest-spring/rest-spring.xml (SofaRestSpringConfig and SofaRestDeployedNotifier) whose refresh
 * starts the bootstrap on rest.ports (8341) and serves its @Path bean. Prints one call's answer.
 */
public class RestSpringExample {

    @Path("/greeting")
    public static class Greeting {
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        @GET
        @Path("/{name}")
        @Produces("text/plain")
        public String greet(@PathParam("name") String name) {
            // Answers "null, " followed by the name when text was never set.
            return text + ", " + name;
        }
    }

    public static void main(String[] args) throws Exception {
        RestBootstrap bootstrap = new RestBootstrap("rest-spring-example");
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        try {
            // Registered before load and refresh so the beans in the XML get this exact bootstrap
            // instance.
            context.getBeanFactory().registerSingleton("restBootstrap", bootstrap);
            context.load("classpath:rest-spring/rest-spring.xml");
            context.refresh();
            // The path segment is the first argument, or "Spring" when there is none.
            URL url = new URL(new URI("http", null, "127.0.0.1",
                bootstrap.getRestServerConfig().getConnectors().get(0).getPort(),
                "/greeting/" + (args.length > 0 ? args[0] : "Spring"), null, null).toASCIIString());
            InputStream in = url.openStream();
            try {
                // The "\\A" delimiter makes the whole response body a single token.
                System.out.println("GET " + url + " answers: "
                                   + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                in.close();
            }
        } finally {
            context.close();
            bootstrap.stop();
        }
    }
}
