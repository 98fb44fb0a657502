/*
 * Exercises the "drm" dynamic config manager as a stack of layers. A system property gives the
 * base value, a push to the application's "configuration" resource overrides it, and a push to the
 * service's own resource overrides both. Each configuration push is newline-separated key=value
 * text, and the factory hands back the same manager for the same application and alias.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManagerFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The "drm" dynamic configuration manager layers system properties, the application's DRM configuration and
 * each service's DRM configuration (012's composite configuration); pushes change the values it serves.
 */
public class DrmDynamicConfigManagerTest {

    private static final String SERVICE = "com.foo.Stock";

    /**
     * Expands to "sofa.consumer.service.com.foo.Stock.timeout", the key that
     * getConsumerServiceProperty(SERVICE, "timeout") looks up.
     */
    private static final String KEY     = "sofa.consumer.service." + SERVICE + ".timeout";

    @Test
    public void layersAndPushes() {
        System.setProperty(KEY, "1000");
        DynamicConfigManager manager = DynamicConfigManagerFactory.getDynamicManager("dyn-app", "drm");
        assertTrue(manager instanceof DrmDynamicConfigManager);
        assertSame(manager, DynamicConfigManagerFactory.getDynamicManager("dyn-app", "drm"));
        assertEquals("1000", manager.getConsumerServiceProperty(SERVICE, "timeout"));
        // Nothing has set the provider method key yet, so the lookup yields null.
        assertNull(manager.getProviderMethodProperty(SERVICE, "buy", "weight"));

        // the application layer wins over the system properties
        DRMClient.getInstance().push("dyn-app", "configuration",
            KEY + "=2000\nsofa.provider.method." + SERVICE + ".buy.weight=5");
        assertEquals("2000", manager.getConsumerServiceProperty(SERVICE, "timeout"));
        assertEquals("5", manager.getProviderMethodProperty(SERVICE, "buy", "weight"));

        // the service layer wins over the application
        assertNull(manager.getServiceAuthRule(SERVICE));
        // Pushed to the resource named by the service rather than the application, so only the
        // service layer changes; its 3000 then beats the application's 2000.
        DRMClient.getInstance().push(SERVICE, "configuration", KEY + "=3000");
        assertEquals("3000", manager.getConsumerServiceProperty(SERVICE, "timeout"));
        assertEquals("3000", ((DrmDynamicConfigManager) manager).getCompositeConfiguration().getProperty(KEY));

        // The authRule resource carries JSON, which the manager turns into a rule whose type it
        // exposes.
        DRMClient.getInstance().push(SERVICE, "authRule", "{\"type\":\"BLACKLIST\",\"rules\":[]}");
        assertEquals("BLACKLIST", manager.getServiceAuthRule(SERVICE).getType());
    }

    @Test
    public void droppedKeyIsNoLongerServed() {
        // A separate application name keeps these pushes off the resources used by
        // layersAndPushes.
        DynamicConfigManager manager = DynamicConfigManagerFactory.getDynamicManager("dyn-app2", "drm");
        DRMClient.getInstance().push("dyn-app2", "configuration", "sofa.provider.method." + SERVICE + ".buy.weight=5");
        assertEquals("5", manager.getProviderMethodProperty(SERVICE, "buy", "weight"));
        // The second push replaces the whole application layer, so weight, absent from the new
        // text, is no longer served even though nothing removed it by name.
        DRMClient.getInstance().push("dyn-app2", "configuration", "sofa.provider.method." + SERVICE + ".buy.retries=1");
        assertNull(manager.getProviderMethodProperty(SERVICE, "buy", "weight"));
    }
}
