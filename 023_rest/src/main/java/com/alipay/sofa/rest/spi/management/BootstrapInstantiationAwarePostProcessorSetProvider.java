/*
 * Gives Guice the set of BootstrapInstantiationAwarePostProcessor implementations found by
 * ServiceLoader through this class's class loader. Each get call loads them again into a new
 * HashSet, which drops equal duplicates and keeps no order.
 */
package com.alipay.sofa.rest.spi.management;

import com.alipay.sofa.rest.spi.BootstrapInstantiationAwarePostProcessor;
import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.util.ServiceLoader;
import java.util.Set;

public class BootstrapInstantiationAwarePostProcessorSetProvider implements
                                                                Provider<Set<BootstrapInstantiationAwarePostProcessor>> {

    @Override
    public Set<BootstrapInstantiationAwarePostProcessor> get() {
        Iterable<BootstrapInstantiationAwarePostProcessor> exts = ServiceLoader.load(
            BootstrapInstantiationAwarePostProcessor.class, this.getClass().getClassLoader());
        return Sets.newHashSet(exts);
    }
}
