/*
 * Once the REST bootstrap is instantiated, this builds the Guice injector from
 * SofaRuntimeIntegrationRestModule and stores it with the bootstrap in the SofaRestGuice
 * singleton. It also registers a listener that clears that singleton on the close event. Clearing
 * on close lets a later bootstrap call init again without failing its already-initialized check.
 */
package com.alipay.sofa.rest.integration.rt.module;

import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.event.app.SofaRestCloseEvent;
import com.alipay.sofa.rest.spi.BootstrapInstantiationAwarePostProcessor;
import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;

public class SofaRestInitializer implements BootstrapInstantiationAwarePostProcessor {

    public void postProcessAfterInstantiation(Bootstrap bootstrap) {
        // The singleton stores a RestBootstrap, so any other Bootstrap type is rejected with
        // IllegalArgumentException before anything is created.
        Preconditions.checkArgument(bootstrap instanceof RestBootstrap);

        SofaRestGuice restGuice = SofaRestGuice.getSingleton();
        Injector injector = Guice.createInjector(new SofaRuntimeIntegrationRestModule());
        restGuice.init((RestBootstrap) bootstrap, injector);

        // auto register at the rest container
        bootstrap.addListener(new Closer());
    }

    static class Closer implements Listener {

        @Override
        public boolean supportsEventType(Class eventType) {
            // Compares classes exactly, so a subclass of SofaRestCloseEvent is not handled.
            return eventType == SofaRestCloseEvent.class;
        }

        @Override
        public void onEvent(Event event) {
            SofaRestGuice.getSingleton().clear();
        }

    }
}
