package com.alipay.zoneclient.api;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * B13: in zone mode a user id routes to its zone, and a service is published only in the zone
 * kinds its publish rule names.
 */
public class ZoneClientHolderTest {

    static {
        System.setProperty("com.alipay.ldc.zone", "RZ00A");
        System.setProperty("zmode", "true");
        System.setProperty("zoneclient.zones", "RZ00A:HZ:00-49;RZ00B:SH:50-99;GZ00A:HZ;CZ00A:HZ");
        System.setProperty("zonemng_zone_url", "127.0.0.1:9003");
    }

    public interface GlobalService {
    }

    public interface ZoneService {
    }

    public interface PlainService {
    }

    @Test
    public void routesUidsAndJudgesPublishing() {
        // the zone settings are read when the holder loads; another test may have loaded it
        Assume.assumeTrue(ZoneClientHolder.isZoneMode());
        assertEquals("RZ00A", ZoneClientHolder.self_zone);
        assertEquals("RZ00B", ZoneClientHolder.getZoneInfByUid("20881234567878", "ldcApp")
            .getZoneName());
        assertEquals("RZ00A", ZoneClientHolder.getZoneInfByUid("20881234567812", "ldcApp")
            .getZoneName());

        System.setProperty("zoneclient.publish." + GlobalService.class.getName(), "GZONE");
        System.setProperty("zoneclient.publish." + ZoneService.class.getName(), "RZONE,GZONE");
        assertFalse(ZoneClientHolder.zonePublishJudge("ldcApp", GlobalService.class));
        assertTrue(ZoneClientHolder.zonePublishJudge("ldcApp", ZoneService.class));
        assertTrue(ZoneClientHolder.zonePublishJudge("ldcApp", PlainService.class));
    }
}
