/*
 * Spring NamespaceHandlerResolver for one application that maps two fixed service schema namespace
 * URIs to a single AlipaySofaNamespaceHandler and ignores all others.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration.resolver;

import com.alipay.sofa.runtime.alipaycomp.spring.AlipaySofaNamespaceHandler;

import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;

/**
 * Internal Alipay NamespaceHandlerResolver
 *
 */
public class AlipaySofaNamespaceHandlerResolver implements NamespaceHandlerResolver {

    private static final String      ONE_NAMESPACE_URI     = "http://img.alipay.net/dtd/schema/service";
    private static final String      ANOTHER_NAMESPACE_URI = "http://www.alipay.com/schema/service";
    /**
     * One handler per resolver, shared by both namespaces.
     */
    private final AlipaySofaNamespaceHandler namespaceHandler      = new AlipaySofaNamespaceHandler();

    public AlipaySofaNamespaceHandlerResolver(String appName) {
        // The app name is set before init, and the handler is ready once the constructor returns.
        namespaceHandler.setAppName(appName);
        namespaceHandler.init();
    }

    @Override
    public NamespaceHandler resolve(String namespaceUri) {
        if (ONE_NAMESPACE_URI.equals(namespaceUri) || ANOTHER_NAMESPACE_URI.equals(namespaceUri)) {
            return namespaceHandler;
        } else {
            // Returning null tells Spring this resolver has no handler for the URI.
            return null;
        }
    }
}
