/*
 * Builds the JAX-RS client from ClientConfig and the deployment's provider factory, then serves it
 * as a Guice Provider. build() must run before get(), which otherwise throws
 * IllegalStateException; RestClient.start calls it. Configuration applies retries, pool size,
 * timeouts and a fixed thread pool for async calls, and the nested builder installs a retry
 * handler on the Apache HttpClient engine. Both the executor and the HttpClient are stored in
 * ClientConfig properties, and a ClientCreatedEvent follows each build.
 */
package com.alipay.sofa.rest.client;

import com.alipay.sofa.rest.client.event.ClientCreatedEvent;
import com.alipay.sofa.rest.common.utils.Assert;
import com.alipay.sofa.rest.event.EventPublisher;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class JSRRSClientProvider implements Provider<javax.ws.rs.client.Client>{

    private ClientConfig         clientConfig;

    private ResteasyDeployment deployment;

    private  javax.ws.rs.client.Client client;

    private EventPublisher eventPublisher;

    @Inject
    public JSRRSClientProvider(EventPublisher eventPublisher, ClientConfig clientConfig, ResteasyDeployment deployment){
        this.clientConfig=clientConfig;
        this.deployment=deployment;
        this.eventPublisher=eventPublisher;
    }

    @Override
    public  javax.ws.rs.client.Client get() {

        Preconditions.checkState(client !=null, "rest client has not be built yet!");

        return  client;
    }


    /**
     * Each call creates a new client and a new thread pool and overwrites the stored client.
     */
    public  javax.ws.rs.client.Client build() {

        SofaRestClientBuilder clientBuilder=new SofaRestClientBuilder();

        // wired config
        configuer(clientBuilder);

        // Reuses the server deployment's factory, so providers registered through RestBootstrap
        // also apply to client calls.
        clientBuilder.providerFactory(getProviderFactory());

        client=clientBuilder.build();

        eventPublisher.publishEvent(new ClientCreatedEvent(client,clientConfig));

        return client;
    }

    private ResteasyProviderFactory getProviderFactory() {
        return deployment.getProviderFactory();
    }

    private void configuer(ResteasyClientBuilder clientBuilder) {

        // Always true here, since build passes a SofaRestClientBuilder; the check only guards the
        // cast.
        if (clientBuilder instanceof SofaRestClientBuilder) {
            ((SofaRestClientBuilder) clientBuilder).setRetryCount(clientConfig.getRetryCount());
        }

        clientBuilder.connectionPoolSize(clientConfig.getConnections());

        clientBuilder.socketTimeout(clientConfig.getSocketTimeout(), TimeUnit.MILLISECONDS);
        clientBuilder.establishConnectionTimeout(clientConfig.getConnectTimeout(), TimeUnit.MILLISECONDS);

        // With the default size of 10, ten threads serve async calls; the executor is also exposed
        // through ClientConfig.
        ExecutorService executorService = Executors.newFixedThreadPool(clientConfig.getThreadPoolSize());
        clientConfig.setProperty("rest.client.executor", executorService);
        // the client shuts the pool down when it is closed
        clientBuilder.asyncExecutor(executorService, true);
    }

    class SofaRestClientBuilder extends ResteasyClientBuilder {

        /**
         * Used only if setRetryCount is never called; configuer always calls it, so ClientConfig's
         * value wins.
         */
        private int retryCount = 3;
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        @Override
        protected ClientHttpEngine initDefaultEngine() {

            ClientHttpEngine engine = super.initDefaultEngine();

            Assert.isInstanceOf(ApacheHttpClient4Engine.class, engine);
            HttpClient httpClient = ((ApacheHttpClient4Engine) engine).getHttpClient();

            Assert.isInstanceOf(AbstractHttpClient.class, httpClient);

            clientConfig.setProperty("rest.client.httpclient", httpClient);

            // The false flag means a request that was already sent is not retried; a retryCount of
            // 0 disables retries.
            HttpRequestRetryHandler retryHandler =
                    new DefaultHttpRequestRetryHandler(retryCount, false);
            ((AbstractHttpClient) httpClient).setHttpRequestRetryHandler(retryHandler);

            return engine;
        }

        @Override
        public ResteasyClient build() {

            return  super.build();
        }
    }
}
