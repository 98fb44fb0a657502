/* Stand-in for the zone route client's routing: which zone serves a user id, the default C and G zones, and the C zone
 * of each city. Zone names start with their kind: R (by user id), G (global) or C (city). */
package com.alipay.routeclient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZoneRouteStrategy {

    private final List<ZoneInfo> zones;

    private final String         localZone;

    public ZoneRouteStrategy(List<ZoneInfo> zones, String localZone) {
        this.zones = zones;
        this.localZone = localZone;
    }

    public ZoneInfo queryZoneInfo(String zoneName) {
        for (ZoneInfo zone : zones) {
            if (zone.getZoneName().equalsIgnoreCase(zoneName)) {
                return zone;
            }
        }
        return null;
    }

    /**
     * The C zone of the local zone's city, else the first C zone.
     */
    public ZoneInfo getDefaultCzone() {
        ZoneInfo local = queryZoneInfo(localZone);
        String city = local == null ? null : local.zoneIdcGet().cityIdcInfoGet().getName();
        ZoneInfo first = null;
        for (ZoneInfo zone : zones) {
            if (kind(zone) == 'C') {
                if (city != null && city.equals(zone.zoneIdcGet().cityIdcInfoGet().getName())) {
                    return zone;
                }
                first = first == null ? zone : first;
            }
        }
        return first;
    }

    public ZoneInfo getDefaultGzone() {
        for (ZoneInfo zone : zones) {
            if (kind(zone) == 'G') {
                return zone;
            }
        }
        return null;
    }

    /**
     * The R zone, not elastic, serving the user id's last two digits.
     */
    public ZoneInfo route(RouterValue routerValue) {
        return route(routerValue, false);
    }

    /**
     * As route, elastic zones included.
     */
    public ZoneInfo elasticRoute(RouterValue routerValue) {
        return route(routerValue, true);
    }

    private ZoneInfo route(RouterValue routerValue, boolean elastic) {
        String uid = routerValue.getUidValue();
        if (uid == null || uid.length() < 2) {
            return null;
        }
        int slot = Integer.parseInt(uid.substring(uid.length() - 2));
        for (ZoneInfo zone : zones) {
            if (kind(zone) == 'R' && (elastic || !zone.isElastic()) && zone.serves(slot)) {
                return zone;
            }
        }
        return null;
    }

    /**
     * City name to the first C zone of that city; elastic zones only when asked for.
     */
    public Map<String, ZoneInfo> getAllCityCzone(boolean includeElastic, boolean includeLocalCity) {
        ZoneInfo local = queryZoneInfo(localZone);
        String localCity = local == null ? null : local.zoneIdcGet().cityIdcInfoGet().getName();
        Map<String, ZoneInfo> cities = new LinkedHashMap<String, ZoneInfo>();
        for (ZoneInfo zone : zones) {
            String city = zone.zoneIdcGet().cityIdcInfoGet().getName();
            if (kind(zone) == 'C' && (includeElastic || !zone.isElastic())
                && (includeLocalCity || !city.equals(localCity)) && !cities.containsKey(city)) {
                cities.put(city, zone);
            }
        }
        return cities;
    }

    private static char kind(ZoneInfo zone) {
        return Character.toUpperCase(zone.getZoneName().charAt(0));
    }

    /** the data center of a zone, or null for an unknown zone */
    public IdcInfo getIdcInfo(String zoneName) {
        ZoneInfo zone = queryZoneInfo(zoneName);
        return zone == null ? null : zone.zoneIdcGet();
    }
}
