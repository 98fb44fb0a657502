/*
 * Guice module for the server side. The RESTEasy deployment, ServerConfig and Server are bound as
 * singletons, so every consumer in one injector shares a single instance of each. Server resolves
 * to SofaRestNettyServer.
 */
package com.alipay.sofa.rest.module;

import com.alipay.sofa.rest.server.Server;
import com.alipay.sofa.rest.server.ServerConfig;
import com.alipay.sofa.rest.server.netty.SofaRestNettyServer;
import com.alipay.sofa.rest.server.service.ServicePublisher;
import com.google.inject.Scopes;

import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * Server module.
 *
 */
public class ServerModule extends RestCoreModule {

    @SuppressWarnings("deprecation")
    protected void configure() {

        bind(ResteasyDeployment.class).in(Scopes.SINGLETON);
        bind(ServicePublisher.class);
        bind(ServerConfig.class).in(Scopes.SINGLETON);
        bind(Server.class).to(SofaRestNettyServer.class).in(Scopes.SINGLETON);

    }
}
