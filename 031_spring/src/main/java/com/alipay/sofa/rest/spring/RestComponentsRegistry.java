package com.alipay.sofa.rest.spring;

import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.event.app.SofaRestStartupEvent;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.resteasy.spi.ResourceFactory;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * The REST resources served from Spring beans, by bean name. They join the deployment when the
 * bootstrap starts.
 */
public class RestComponentsRegistry implements Listener<SofaRestStartupEvent> {

    private final Map<String, SpringResourceFactory> resourceFactories = new ConcurrentHashMap<String, SpringResourceFactory>();

    public Map<String, SpringResourceFactory> getResourceFactories() {
        return Collections.unmodifiableMap(resourceFactories);
    }

    public void register(SpringResourceFactory resourceFactory) {
        resourceFactories.put(resourceFactory.getBeanName(), resourceFactory);
    }

    @Override
    public boolean supportsEventType(Class<? extends Event> eventType) {
        return eventType == SofaRestStartupEvent.class;
    }

    @Override
    public void onEvent(SofaRestStartupEvent event) {
        ResteasyDeployment deployment = (ResteasyDeployment) event.getSource();
        for (SpringResourceFactory resourceFactory : resourceFactories.values()) {
            deployment.getRegistry().addResourceFactory((ResourceFactory) resourceFactory);
        }
    }
}
