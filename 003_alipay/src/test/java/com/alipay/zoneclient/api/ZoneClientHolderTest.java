/*
 * Sets the zone properties, loads ZoneClientHolder afresh in its own class loader, and then checks
 * zone mode, the routing of two user ids, the publish verdicts for three services and an unknown
 * zone. Every call goes through reflection because the freshly loaded classes are not the ones
 * this test was compiled against, so a cast to them would fail.
 */
package com.alipay.zoneclient.api;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * In zone mode a user id routes to its zone, and a service is published only in the zone
 * kinds its publish rule names. The holder reads the zone settings once when it loads, so it is
 * loaded afresh here.
 */
public class ZoneClientHolderTest {

    public interface GlobalService {
    }

    public interface ZoneService {
    }

    public interface PlainService {
    }

    @Test
    public void routesUidsAndJudgesPublishing() throws Exception {
        System.setProperty("com.alipay.ldc.zone", "RZ00A");
        System.setProperty("zmode", "true");
        // Two zones have uid ranges (00-49 and 50-99), and two further zones have no range.
        System.setProperty("zoneclient.zones", "RZ00A:HZ:00-49;RZ00B:SH:50-99;GZ00A:HZ;CZ00A:HZ");
        System.setProperty("zonemng_zone_url", "127.0.0.1:9003");
        System.setProperty("zoneclient.publish." + GlobalService.class.getName(), "GZONE");
        System.setProperty("zoneclient.publish." + ZoneService.class.getName(), "RZONE,GZONE");
        try {
            List<URL> urls = new ArrayList<URL>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
            // With the platform loader as parent, the class-path classes are left to this loader,
            // so the holder is initialised again even if another test already loaded it.
            ClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader());
            Class<?> holder = fresh.loadClass(ZoneClientHolder.class.getName());
            assertEquals(Boolean.TRUE, holder.getMethod("isZoneMode").invoke(null));

            Method byUid = holder.getMethod("getZoneInfByUid", String.class, String.class);
            // The uid ending in 78 is expected in RZ00B, whose range is 50-99, and the uid ending
            // in 12 is expected in RZ00A (00-49).
            Object zone = byUid.invoke(null, "20881234567878", "ldcApp");
            assertEquals("RZ00B", zone.getClass().getMethod("getZoneName").invoke(zone));
            zone = byUid.invoke(null, "20881234567812", "ldcApp");
            assertEquals("RZ00A", zone.getClass().getMethod("getZoneName").invoke(zone));

            // GlobalService's rule names only GZONE, so it is expected not to publish from RZ00A.
            // ZoneService's rule also names RZONE, so it is expected to publish. PlainService has
            // no rule and is expected to publish.
            Method judge = holder.getMethod("zonePublishJudge", String.class, Class.class);
            assertFalse((Boolean) judge.invoke(null, "ldcApp", GlobalService.class));
            assertTrue((Boolean) judge.invoke(null, "ldcApp", ZoneService.class));
            assertTrue((Boolean) judge.invoke(null, "ldcApp", PlainService.class));
            assertNull(holder.getMethod("getZoneType", String.class, String.class).invoke(null, "ldcApp", "RZ99X"));
        } finally {
            // Clearing zmode keeps zone mode from reaching later tests in the same JVM.
            System.clearProperty("zmode");
            System.clearProperty("com.alipay.ldc.zone");
        }
    }
}
