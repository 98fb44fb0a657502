/* Stand-in for the zone route client's per-thread routing keys of a call outside the LDC route. */
package com.alipay.zoneclient.zoneapi;

public class NonLdcZoneUIDThreadLocal {

    private static final ThreadLocal<String[]> KEYS = new ThreadLocal<String[]>();

    public static void set(String uid, String eid) {
        KEYS.set(new String[] { uid, eid });
    }

    public static String getUid() {
        String[] keys = KEYS.get();
        return keys == null ? null : keys[0];
    }

    public static String getEid() {
        String[] keys = KEYS.get();
        return keys == null ? null : keys[1];
    }

    public static void reset() {
        KEYS.remove();
    }
}
