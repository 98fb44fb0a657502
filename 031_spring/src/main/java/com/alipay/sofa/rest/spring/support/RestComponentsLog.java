/*
 * Listener that logs the deployed REST setup when SofaRestStartedEvent fires. It treats the event
 * source as the ResteasyDeployment. It writes one info message listing the classes of provider
 * instances and each registered resource factory's bean name and scannable class. It then writes a
 * separate debug message listing provider classes. Guice injects the registry through the setter;
 * without it, the resources section is left out.
 */
package com.alipay.sofa.rest.spring.support;

import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.event.app.SofaRestStartedEvent;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.alipay.sofa.rest.spring.RestComponentsRegistry;
import com.alipay.sofa.rest.spring.SpringResourceFactory;
import com.google.inject.Inject;

import java.util.Set;

import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.Logger;

/**
 * print rest info on sofa startup
 */
public class RestComponentsLog implements Listener<SofaRestStartedEvent> {
    private static Logger                logger               = RestLoggerFactory
                                                                  .getLogger(RestComponentsLog.class);
    private RestComponentsRegistry       restComponentsRegistry;

    @Inject
    public void setRestComponentsRegistry(RestComponentsRegistry restComponentsRegistry) {
        this.restComponentsRegistry = restComponentsRegistry;
    }

    @Override
    public boolean supportsEventType(Class<? extends Event> eventType) {
        // Exact class match; subclasses of SofaRestStartedEvent are not handled.
        return eventType == SofaRestStartedEvent.class;
    }

    @Override
    public void onEvent(SofaRestStartedEvent event) {

        // A source that is not a ResteasyDeployment ends in ClassCastException.
        ResteasyDeployment deployment = (ResteasyDeployment) event.getSource();

        StringBuilder info = new StringBuilder("\n====== rest resources and providers ======\n");

        info.append("providers:\n");
        Set<Object> providers = deployment.getProviderFactory().getInstances();
        // When getInstances returns null, the "providers:" header is still printed with nothing
        // under it.
        if (providers != null) {
            for (Object provider : providers) {
                // Appending a Class uses its toString, giving lines like "class a.b.C".
                info.append("  ").append(provider.getClass()).append("\n");
            }
        }

        // The registry is null only when this object was built without Guice setter injection.
        if (restComponentsRegistry != null) {
            info.append("\nresources:\n");
            for (SpringResourceFactory factory : restComponentsRegistry.getResourceFactories()
                .values()) {
                info.append("  ").append("name:").append(factory.getBeanName()).append(",")
                    .append(factory.getScannableClass()).append("\n");
            }
        }

        logger.info(info.toString());

        // Kept as a separate debug message, so default providers show only when debug logging is
        // on, while the info summary always appears.
        logDefaultProviders(deployment);

    }

    @SuppressWarnings("unchecked")
    private void logDefaultProviders(ResteasyDeployment deployment) {
        StringBuilder info = new StringBuilder();
        info.append("\ndefault-providers:\n");
        Set<Class<?>> defaultProviderEntries = deployment.getProviderFactory().getProviderClasses();
        if (defaultProviderEntries != null) {
            for (Class defaultProviderEntrie : defaultProviderEntries) {
                // Appends the Class itself, so lines read "class x" or "interface x".
                info.append("  ").append(defaultProviderEntrie).append("\n");
            }
        }

        logger.debug(info.toString());
    }
}
