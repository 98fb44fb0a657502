/*
 * Drives SwitchResourceManager through DRM pushes and checks each pushed key against the switch or
 * filter it controls. Order matters: init runs first, and the JDK blacklist switch is turned on
 * before any pattern is pushed. A finally block pushes "*", which lets every class through, so
 * later deserialization in the JVM is not refused.
 */
package com.alipay.sofa.middleware.switcher;

import com.alipay.drm.client.DRMClient;
import com.alipay.hessian.NameBlackListFilterManager;
import com.alipay.sofa.middleware.switcher.manager.SwitchResourceManager;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The switches take DRM pushes; the Hessian blacklist and the JDK serial filter follow them.
 */
public class GlobalSwitchResourceTest {

    private static final String ID = "com.alipay.sofa.middleware.switcher.drm.GlobalSwitchResource";

    /**
     * Serializable type whose class name the JDK filter pattern targets.
     */
    static class Blocked implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    @Test
    public void pushesReachTheSwitchesAndTheFilters() throws Exception {
        SwitchResourceManager.init("switchApp");
        // Before any push the island is off.
        assertFalse(SwitchResourceManager.isEnableLoadTestIsland());

        DRMClient drm = DRMClient.getInstance();
        assertEquals(1, drm.push(ID, "enableLoadTestIsland", "true"));
        drm.push(ID, "loadTestIslandMode", "control");
        assertTrue(SwitchResourceManager.isEnableLoadTestIsland());
        assertEquals("control", SwitchResourceManager.fetchLoadTestIslandMode());

        // The comma-separated names become a list in their pushed order. "com.evil." ends with a
        // dot, and the Hessian filter blocks com.evil.Payload but not com.good.Payload, so the
        // entry matches as a name prefix.
        drm.push(ID, "serializeBlackListStr", "com.evil.,org.bad.Gadget");
        assertEquals(Arrays.asList("com.evil.", "org.bad.Gadget"),
            SwitchResourceManager.serializeBlackList());
        assertTrue(NameBlackListFilterManager.isBlocked("com.evil.Payload"));
        assertFalse(NameBlackListFilterManager.isBlocked("com.good.Payload"));

        drm.push(ID, "enableJdkSerializeBlackList", "true");
        // a list the JDK refuses is ignored, and the next valid one is still installed
        drm.push(ID, "jdkSerializeBlackList", "maxdepth=deep");
        // A pattern starting with "!" rejects the named class. The nested class's binary name is
        // used, so it contains "$Blocked".
        drm.push(ID, "jdkSerializeBlackList", "!" + Blocked.class.getName());
        try {
            // Writing is not filtered. The filter refuses during readObject, and the refusal
            // surfaces as InvalidClassException.
            roundTrip(new Blocked());
            fail("the JDK serial filter must refuse the class");
        } catch (InvalidClassException expected) {
            // refused by the filter
        } finally {
            // Runs even when the assertion fails, so the restrictive pattern never outlives this
            // test.
            drm.push(ID, "jdkSerializeBlackList", "*");
        }
        // With "*" installed the class is read back again, which shows the last push replaced the
        // earlier pattern.
        assertTrue(roundTrip(new Blocked()) instanceof Blocked);
    }

    /**
     * Writes the object to memory and reads it back, so any serial filter in force applies to the
     * read.
     */
    private static Object roundTrip(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
