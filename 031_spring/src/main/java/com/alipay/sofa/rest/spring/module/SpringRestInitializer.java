/*
 * Runs when a Bootstrap has been instantiated and ties it to Spring integration. It builds a new
 * Guice injector from SpringIntegrationRestModule and stores the bootstrap and injector in the
 * SpringRestGuice holder. It then subscribes three listeners to the bootstrap: Closer, which
 * clears the holder on close, plus the log and registry singletons. The holder is filled before
 * any instance is requested from the injector, so any RestBootstrap injected afterwards resolves
 * to this bootstrap.
 */
package com.alipay.sofa.rest.spring.module;

import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.event.app.SofaRestCloseEvent;
import com.alipay.sofa.rest.spi.BootstrapInstantiationAwarePostProcessor;
import com.alipay.sofa.rest.spring.RestComponentsRegistry;
import com.alipay.sofa.rest.spring.support.RestComponentsLog;
import com.google.common.base.Preconditions;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

public class SpringRestInitializer implements
                                  BootstrapInstantiationAwarePostProcessor {

    @Override
    public void postProcessAfterInstantiation(Bootstrap bootstrap) {
        // Accepts only RestBootstrap; any other Bootstrap triggers IllegalArgumentException.
        Preconditions.checkArgument(bootstrap instanceof RestBootstrap);

        SpringRestGuice springRestGuice = SpringRestGuice.getSingleton();
        Injector injector = Guice.createInjector(new Module[] { new SpringIntegrationRestModule() });

        RestBootstrap restBootstrap = (RestBootstrap) bootstrap;
        // Throws IllegalStateException if an earlier bootstrap was never closed, since init
        // refuses a held bootstrap.
        springRestGuice.init(restBootstrap, injector);
        bootstrap.addListener(new Closer());

        bootstrap.addListener(injector.getInstance(RestComponentsLog.class));
        // This is the same singleton registry the post-processor writes to, so one object both
        // receives bootstrap events and holds the resource factories.
        bootstrap.addListener(injector.getInstance(RestComponentsRegistry.class));
    }

    /**
     * Reacts only to SofaRestCloseEvent. Clearing the holder there is what lets a following
     * bootstrap init it again.
     */
    static class Closer implements Listener {

        @Override
        public boolean supportsEventType(Class eventType) {
            return eventType == SofaRestCloseEvent.class;
        }

        @Override
        public void onEvent(Event event) {
            SpringRestGuice springRestGuice = SpringRestGuice.getSingleton();
            springRestGuice.clear();
        }
    }
}
