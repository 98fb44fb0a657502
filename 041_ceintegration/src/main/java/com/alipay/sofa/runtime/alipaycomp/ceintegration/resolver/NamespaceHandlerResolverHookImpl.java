/*
 * Hook that gives each application one new Alipay namespace handler resolver, paired with a
 * readable description naming the app.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration.resolver;

import com.alipay.sofa.runtime.ce.integration.hook.NamespaceHandlerResolverHook;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.xml.NamespaceHandlerResolver;

public class NamespaceHandlerResolverHookImpl implements NamespaceHandlerResolverHook {
    @Override
    public Map<NamespaceHandlerResolver, String> getNamespaceHandlerResolvers(String appName) {
        // LinkedHashMap keeps insertion order; the map holds exactly this one resolver, and each
        // call builds and initializes a fresh one.
        Map<NamespaceHandlerResolver, String> map = new LinkedHashMap<>();
        AlipaySofaNamespaceHandlerResolver alipaySofaNamespaceHandler = new AlipaySofaNamespaceHandlerResolver(
            appName);
        map.put(alipaySofaNamespaceHandler, appName + "'s AlipaySofaNamespaceHandler.");
        return map;

    }
}
