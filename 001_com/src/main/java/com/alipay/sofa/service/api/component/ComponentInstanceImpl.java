/*
 * Empty ComponentContext in which every lookup returns null, including the two-argument
 * getPropertyValue, which ignores defValue.
 */
package com.alipay.sofa.service.api.component;

public class ComponentInstanceImpl implements ComponentContext {
    @Override
    public Property getProperty(String property) {
        return null;
    }

    @Override
    public Object getPropertyValue(String property, Object defValue) {
        return null;
    }

    @Override
    public Object getPropertyValue(String property) {
        return null;
    }

    /**
     * Returns a new empty array rather than null, so callers can loop over property names without
     * a null check.
     */
    @Override
    public String[] getPropertyNames() {
        return new String[0];
    }

    @Override
    public ComponentRuntimeContext getRuntimeContext() {
        return null;
    }
}
