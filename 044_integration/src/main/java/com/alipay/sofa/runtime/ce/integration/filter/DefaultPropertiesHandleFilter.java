/*
 * Chains property filters: each filter receives the map returned by the one before it, in list
 * order, and the last result is returned.
 */
package com.alipay.sofa.runtime.ce.integration.filter;

import java.util.List;
import java.util.Map;

public class DefaultPropertiesHandleFilter implements PropertiesHandleFilter {

    private List<PropertiesHandleFilter> propertiesHandleFilters;

    public DefaultPropertiesHandleFilter(List<PropertiesHandleFilter> propertiesHandleFilters) {
        this.propertiesHandleFilters = propertiesHandleFilters;
    }

    @Override
    public Map<String, String> filterProperties(Map<String, String> properties) {
        Map<String, String> result = properties;
        // The list must not be null; an empty list returns the input map unchanged.
        for (PropertiesHandleFilter propertiesHandleFilter : propertiesHandleFilters) {
            result = propertiesHandleFilter.filterProperties(result);
        }
        return result;
    }
}
