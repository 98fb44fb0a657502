/*
 * Resolves Spring XML namespace handlers by asking a SOFA resolver for the app first, then falling
 * back to Spring's default resolver on the given class loader.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.resolver;

import com.alipay.sofa.runtime.spring.namespace.SofaNamespaceHandlerResolver;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;

public class ModuleNamespaceHandlerResolver implements NamespaceHandlerResolver {
    /**
     * LinkedHashSet keeps insertion order, which sets the lookup priority.
     */
    private final Set<NamespaceHandlerResolver> resolvers = new LinkedHashSet<NamespaceHandlerResolver>();

    public ModuleNamespaceHandlerResolver(ClassLoader classLoader, String appName) {
        resolvers.add(new SofaNamespaceHandlerResolver(appName));
        resolvers.add(new DefaultNamespaceHandlerResolver(classLoader));
    }

    @Override
    public NamespaceHandler resolve(String namespaceUri) {
        for (NamespaceHandlerResolver resolver : resolvers) {
            NamespaceHandler handler = resolver.resolve(namespaceUri);
            if (handler != null) {
                return handler;
            }
        }
        // Null when neither resolver knows the URI, which is how a NamespaceHandlerResolver
        // reports an unresolved namespace.
        return null;
    }
}
