package com.alipay.sofa.rest.support;

import com.alipay.rest.jaxrs.json.FastJsonProvider;
import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.event.app.SofaRestStartupEvent;

import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * default providers support
 *
 */
public class DefaultProvidersSupport implements Listener<SofaRestStartupEvent> {

    public DefaultProvidersSupport() {
    }

    /**
     * if eventType is sofaRest startup event return true
     *
     * @param eventType eventType
     * @return boolean
     */
    @Override
    public boolean supportsEventType(Class<? extends Event> eventType) {
        // This is an exact class match, so subclasses of SofaRestStartupEvent are not handled.
        return eventType == SofaRestStartupEvent.class;
    }

    /**
     * register default providers to deployment
     *
     * @param event sofaRestStartupEvent
     */
    @Override
    public void onEvent(SofaRestStartupEvent event) {
        // The cast assumes the startup event's source is the ResteasyDeployment; any other source
        // throws ClassCastException.
        ResteasyDeployment resteasyDeployment = (ResteasyDeployment) event.getSource();
        // This registers the FastJson provider on every startup event received.
        resteasyDeployment.getProviderFactory().registerProvider(FastJsonProvider.class);
    }
}
