/*
 * Gives Guice the set of ReferenceDefinitionPostProcessor implementations found by ServiceLoader
 * through this class's class loader. Every get call reloads them into a new HashSet, so equal
 * entries collapse and order is lost.
 */
package com.alipay.sofa.rest.spi.management;

import com.alipay.sofa.rest.spi.client.ReferenceDefinitionPostProcessor;
import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.util.ServiceLoader;
import java.util.Set;

public class ReferenceDefinitionPostProcessorSetProvider implements
                                                       Provider<Set<ReferenceDefinitionPostProcessor>> {
    @Override
    public Set<ReferenceDefinitionPostProcessor> get() {
        Iterable<ReferenceDefinitionPostProcessor> exts = ServiceLoader.load(
            ReferenceDefinitionPostProcessor.class, this.getClass().getClassLoader());
        return Sets.newHashSet(exts);
    }
}
