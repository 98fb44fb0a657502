/*
 * Collects, in static process-wide collections, the names of REST references and services and the
 * error text recorded for each name. Writers add entries and readers get the live sets and maps,
 * not copies, so a change made through a getter's result shows in later reads.
 */
package com.alipay.sofa.rest.healthcheck;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 收集sofa4j rest providers , consumers and errors
 */
public class SofaRestStartUpStatus {
    private final static Set<String>         references            = Sets.newHashSet();
    private final static Set<String>         services              = Sets.newHashSet();
    private final static Map<String, String> errorReferenceInfos   = new HashMap<>();
    private final static Map<String, String> errorServiceInfos     = new HashMap<>();

    /**
     * A second error for the same name replaces the earlier one.
     */
    public static void catchReferenceError(String name, String errorInfo) {
        errorReferenceInfos.put(name, errorInfo);
    }

    public static void catchServiceError(String name, String errorInfo) {
        errorServiceInfos.put(name, errorInfo);
    }

    public static Map<String, String> getErrorReferenceInfos() {
        return errorReferenceInfos;
    }

    public static Map<String, String> getErrorServiceInfos() {
        return errorServiceInfos;
    }

    /**
     * Adding a name that is already present leaves the set unchanged.
     */
    public static void addReference(String reference) {
        references.add(reference);
    }

    public static void addService(String service) {
        services.add(service);
    }

    public static Set<String> getReferences() {
        return references;
    }

    public static Set<String> getServices() {
        return services;
    }
}
