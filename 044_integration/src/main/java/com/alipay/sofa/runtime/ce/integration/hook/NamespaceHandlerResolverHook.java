/*
 * Interface that supplies extra Spring NamespaceHandlerResolver instances, each paired with a
 * String, for one mapping file location.
 */
package com.alipay.sofa.runtime.ce.integration.hook;

import java.util.Map;

import org.springframework.beans.factory.xml.NamespaceHandlerResolver;

/**
 * Add custom NamespaceHandlerResolver
 *
 */
public interface NamespaceHandlerResolverHook {

    Map<NamespaceHandlerResolver, String> getNamespaceHandlerResolvers(String mappingFileLocation);
}
