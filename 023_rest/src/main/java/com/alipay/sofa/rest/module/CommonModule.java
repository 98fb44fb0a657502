package com.alipay.sofa.rest.module;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.bootstrap.RestBootstrapProvider;
import com.alipay.sofa.rest.event.DefaultEventDispatcher;
import com.alipay.sofa.rest.event.EventDispatcher;
import com.alipay.sofa.rest.event.EventPublisher;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.spi.BootstrapInstantiationAwarePostProcessor;
import com.alipay.sofa.rest.spi.management.BootstrapInstantiationAwarePostProcessorSetProvider;
import com.alipay.sofa.rest.support.DefaultProvidersSupport;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.util.Set;

/**
 * Common module.
 *
 * <br>
 *     it has the functions as follows:
 *     <ul>
 *         <li>bind RestBootstrap to RestBootstrapProvider</li>
 *         <li>bind EventPublisher to DefaultEventDispatcher</li>
 *         <li>bind EventDispatcher to DefaultEventDispatcher</li>
 *         <li>add DefaultProvidersSupport as a Listener</li>
 *         <li>bind the set of beans which implement {@link BootstrapInstantiationAwarePostProcessor} interface</li>
 *     </ul>
 *
 */
public class CommonModule extends RestCoreModule {

    @SuppressWarnings("rawtypes")
    protected void configure() {
        // Every RestBootstrap injection goes through RestBootstrapProvider.
        bind(RestBootstrap.class).toProvider(RestBootstrapProvider.class);
        // DefaultEventDispatcher is @Singleton, so EventPublisher and EventDispatcher resolve to
        // the same instance and share one listener set.
        bind(EventPublisher.class).to(DefaultEventDispatcher.class);
        bind(EventDispatcher.class).to(DefaultEventDispatcher.class);
        // The contribution goes into Set<Listener>, which the dispatcher's setListeners receives.
        // Other modules may add further listeners to the same set.
        Multibinder.newSetBinder(binder(), Listener.class).addBinding()
            .to(DefaultProvidersSupport.class);

        // The anonymous subclass keeps the generic Set type at runtime. A plain Set.class could
        // not be told apart from other set bindings.
        TypeLiteral<Set<BootstrapInstantiationAwarePostProcessor>> eiapsType = new TypeLiteral<Set<BootstrapInstantiationAwarePostProcessor>>() {
                                                                             };
        bind(eiapsType).toProvider(BootstrapInstantiationAwarePostProcessorSetProvider.class);

    }
}
