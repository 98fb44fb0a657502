package com.alipay.sofa.rest.spring;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The REST resources served from Spring beans, by bean name.
 */
public class RestComponentsRegistry {

    private final Map<String, SpringResourceFactory> resourceFactories = new ConcurrentHashMap<String, SpringResourceFactory>();

    public Map<String, SpringResourceFactory> getResourceFactories() {
        return Collections.unmodifiableMap(resourceFactories);
    }
}
