/*
 * Checks DeployRegistry ordering with proxy-built descriptors that answer only their name and the
 * modules they require.
 */
package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Modules start after the modules they require; those missing a requirement stay pending. */
public class DeployRegistryTest {
    @Test
    public void requiredModulesFirstAndMissingOnesPending() {
        DeployRegistry registry = new DeployRegistry();
        DeploymentDescriptor b = module("b", "a");
        DeploymentDescriptor a = module("a");
        DeploymentDescriptor c = module("c", "x");
        // b is added before a, which it requires, so the resolved order cannot simply follow the
        // order of adding.
        registry.add(b);
        registry.add(a);
        registry.add(c);

        // a comes first although added second; c is absent because its requirement x is never
        // added.
        assertEquals(Arrays.asList(a, b), registry.getResolvedObjects());
        List<DependencyTree.Entry<String, DeploymentDescriptor>> pending = registry
            .getPendingEntries();
        assertEquals(1, pending.size());
        // The pending entry records both its key and the exact set of modules it still waits for.
        assertEquals("c", pending.get(0).getKey());
        assertEquals(Collections.singleton("x"), pending.get(0).getWaitsFor());
    }

    /**
     * Builds a DeploymentDescriptor proxy: getModuleName returns the name, getRequiredModules the
     * listed names (empty for none), equals is identity, hashCode is the name's hash, and any
     * other method, toString included, returns the name.
     */
    private DeploymentDescriptor module(final String name, final String... requires) {
        return (DeploymentDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { DeploymentDescriptor.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if ("getModuleName".equals(method.getName())) {
                        return name;
                    }
                    if ("getRequiredModules".equals(method.getName())) {
                        return Arrays.asList(requires);
                    }
                    if ("equals".equals(method.getName())) {
                        return proxy == args[0];
                    }
                    return "hashCode".equals(method.getName()) ? name.hashCode() : name;
                }
            });
    }
}
