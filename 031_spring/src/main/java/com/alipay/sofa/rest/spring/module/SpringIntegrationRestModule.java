/*
 * Guice configuration for the Spring integration. The registry and the reference parser are
 * singletons, so the post-processor, the log listener and the initializer all share one registry.
 * RestComponentsLog and the post-processor are unscoped, so each lookup builds a new one.
 * RestBootstrap is not built by Guice; it is taken from the SpringRestGuice holder.
 */
package com.alipay.sofa.rest.spring.module;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.client.reference.parsing.AnnotationReferenceDefinitionParser;
import com.alipay.sofa.rest.spi.client.ReferenceDefinitionPostProcessor;
import com.alipay.sofa.rest.spi.management.ReferenceDefinitionPostProcessorSetProvider;
import com.alipay.sofa.rest.spring.RestComponentsRegistry;
import com.alipay.sofa.rest.spring.context.support.RestBootstrapAwarePostProcessor;
import com.alipay.sofa.rest.spring.support.RestComponentsLog;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;

import java.util.Set;

public class SpringIntegrationRestModule extends AbstractModule {

    @Override
    protected void configure() {
        // Singleton scope is what lets RestComponentsLog read back the resource factories that the
        // post-processor registered.
        bind(RestComponentsRegistry.class).in(Scopes.SINGLETON);

        bind(RestComponentsLog.class);

        bind(RestBootstrapAwarePostProcessor.class);

        bind(AnnotationReferenceDefinitionParser.class).in(Scopes.SINGLETON);

        // The anonymous TypeLiteral subclass keeps the generic Set type that erasure would
        // otherwise lose, so the binding targets Set<ReferenceDefinitionPostProcessor> rather than
        // a raw Set.
        TypeLiteral<Set<ReferenceDefinitionPostProcessor>> rdbpType = new TypeLiteral<Set<ReferenceDefinitionPostProcessor>>() {
                                                                    };
        bind(rdbpType).toProvider(ReferenceDefinitionPostProcessorSetProvider.class);
    }

    /**
     * Unscoped, yet it yields the same object on each call, because the holder keeps one bootstrap
     * until clear.
     */
    @Provides
    RestBootstrap provideRestBootstrap() {
        SpringRestGuice springRestGuice = SpringRestGuice.getSingleton();
        return springRestGuice.getRestBootstrap();
    }
}
