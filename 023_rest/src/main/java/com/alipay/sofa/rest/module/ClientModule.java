/*
 * Guice module that wires the REST client side. The client interface maps to RestClient, the
 * JAX-RS ClientBuilder maps to the RESTEasy builder, and the JAX-RS Client itself is produced by
 * JSRRSClientProvider. ClientConfig is the only type held as a singleton here; the proxy and
 * reference types are bound to themselves with no scope given in this module.
 */
package com.alipay.sofa.rest.module;

import com.alipay.sofa.rest.client.Client;
import com.alipay.sofa.rest.client.ClientConfig;
import com.alipay.sofa.rest.client.JSRRSClientProvider;
import com.alipay.sofa.rest.client.RestClient;
import com.alipay.sofa.rest.client.reference.Parameter;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.client.reference.proxy.ProxyActivator;
import com.alipay.sofa.rest.client.reference.proxy.ProxyGenerator;
import com.google.inject.Scopes;

import javax.ws.rs.client.ClientBuilder;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

/**
 * Client module.
 *
 */
public class ClientModule extends RestCoreModule {

    protected void configure() {

        bind(Client.class).to(RestClient.class);

        bind(ClientBuilder.class).to(ResteasyClientBuilder.class);

        // The JAX-RS client comes from the provider, not a plain class binding, so the provider
        // decides how each instance is built.
        bind(javax.ws.rs.client.Client.class).toProvider(JSRRSClientProvider.class);
        bind(ClientConfig.class).in(Scopes.SINGLETON);

        bind(ProxyGenerator.class);
        bind(ReferenceDefinition.class);
        bind(Parameter.class);
        bind(ProxyActivator.class);
    }

}
