/*
 * Client that queues references registered before start by service id and activates them once
 * start has built the JAX-RS client. State moves from CREATED through STARTING and STARTED to
 * STOPPED. Registering from STARTING on activates the reference at once through ProxyActivator,
 * and registering after stop fails. getReference sees only the queue, which start clears.
 */
package com.alipay.sofa.rest.client;

import com.alipay.sofa.rest.State;
import com.alipay.sofa.rest.client.reference.Reference;
import com.alipay.sofa.rest.client.reference.proxy.ProxyActivator;
import com.alipay.sofa.rest.client.reference.proxy.ReferenceMethodInterceptor;
import com.alipay.sofa.rest.client.reference.proxy.exceptions.ProxyActivationException;
import com.alipay.sofa.rest.common.utils.ServiceIdGenerator;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class RestClient implements Client, State {

    private javax.ws.rs.client.Client client;

    private int state = CREATED;

    private ProxyActivator proxyActivator;

    private JSRRSClientProvider jsrrsClientProvider;

    @Inject
    public RestClient(ProxyActivator proxyActivator,JSRRSClientProvider jsrrsClientProvider){
        this.proxyActivator=proxyActivator;
        this.jsrrsClientProvider = jsrrsClientProvider;
    }

    private Map<String,Reference> tmpRefs=new HashMap<String, Reference>();

    @Override
    public void start() {

        // STARTING is set before the replay, so registerReference in the loop activates each
        // reference instead of queuing it back into the map being iterated.
        state=STARTING;

        client = jsrrsClientProvider.build();

        try {
            for (Reference ref : tmpRefs.values()) {
                registerReference(ref);
            }
        }catch(Throwable e) {
            // On failure, state stays STARTING and the queue is not cleared.
            throw new ProxyActivationException(e);
        }

        state=STARTED;

        // Cleared only after STARTED is set, so getReference returns null for every id afterwards.
        tmpRefs.clear();
    }

    @Override
    public void stop() {

        // Before start the client is null and nothing is closed, but the state still becomes
        // STOPPED, so later registration fails.
        if(client !=null)
            client.close();

        state=STOPPED;
    }

    @Override
    public void registerReference(Reference reference) {
        if(reference==null)
            return;

        // STOPPED (8) is not below 8, so any registration after stop throws IllegalStateException.
        Preconditions.checkState(state < STOPPED, "Rest client state is stopped!");
        if(state<STARTING) {
            // A second reference with the same interface name and uniqueId replaces the first in
            // the queue.
            tmpRefs.put(ServiceIdGenerator.generateServiceId(reference.getItf().getName(), reference.getDefinition().getUniqueId()),reference);
        } else {
            ReferenceMethodInterceptor referenceMethodInterceptor = (ReferenceMethodInterceptor) reference.getProperty("rest.client.ref.proxy.mtdInterceptor");
            // A reference without an interceptor property is silently left inactive.
            if (referenceMethodInterceptor != null)
                proxyActivator.activate(referenceMethodInterceptor, reference.getDefinition(),client);

        }
    }

    @Override
    public <T> Reference getReference(String serviceId) {
        return tmpRefs.get(serviceId);
    }
}
