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

    /*
     * What the zone manager would tell, from system properties: "zoneclient.elastic.services" (services, or
     * service:method, that are elastic, joined by ','), "zoneclient.colors" (zone:color joined by ','),
     * "zoneclient.vip.<zone>" (the VIP address of a zone) and "zoneclient.loadtest.whitelist" (interfaces that
     * load-test calls may reach from any zone, joined by ',').
     */
    private static boolean listed(String property, String name) {
        String value = System.getProperty(property, "");
        for (String item : value.split(",")) {
            if (item.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** the VIP address of the target zone, else the target URL; the VIP's zone is recorded for the thread */
    public String getVIPUrl(String serviceName, String targetURL, String targetZone, Boolean ifUidMark) {
        String vip = targetZone == null ? null : System.getProperty("zoneclient.vip." + targetZone);
        if (vip == null) {
            return targetURL;
        }
        ZoneInfo zone = queryZoneInfo(targetZone);
        String city = zone == null ? null : zone.zoneIdcGet().cityIdcInfoGet().getName();
        com.alipay.zoneclient.support.VipUtil.setCurrentVipLocal(new com.alipay.zoneclient.support.VipZoneInfo(
            targetZone, city, city), null);
        return vip;
    }

    /** condition {type, service, method}: whether the service (or that method) is elastic */
    public com.alipay.zoneclient.internal.ZoneclientResult isElastic(String[] condition) {
        boolean elastic = condition != null && condition.length >= 3
                          && (listed("zoneclient.elastic.services", condition[1])
                              || listed("zoneclient.elastic.services", condition[1] + ":" + condition[2]));
        return new com.alipay.zoneclient.internal.ZoneclientResult(elastic, null);
    }

    public ElasticMethodStateEnum isElastic(String appName, String interfaceName, String methodName,
                                            String serviceName) {
        return isElastic(new String[] { "RPC", serviceName, methodName }).isElastic() ? ElasticMethodStateEnum.ELASTIC_DEFAULT
            : ElasticMethodStateEnum.NO_ELASTIC;
    }

    /** whether the user id is served by an elastic zone */
    public boolean isElastic(String uid) {
        RouterValue value = new RouterValue();
        value.setUidValue(uid);
        ZoneInfo zone = elasticRoute(value);
        return zone != null && zone.isElastic();
    }

    public com.alipay.zoneclient.internal.ZoneclientResult checkSameCityZone(String localZone, String targetZone) {
        ZoneInfo local = queryZoneInfo(localZone);
        ZoneInfo target = queryZoneInfo(targetZone);
        if (local == null || target == null) {
            return new com.alipay.zoneclient.internal.ZoneclientResult(false,
                new com.alipay.zoneclient.zoneapi.ZoneClientException("Unknown zone: " + (local == null ? localZone
                    : targetZone)));
        }
        return new com.alipay.zoneclient.internal.ZoneclientResult(local.zoneIdcGet().cityIdcInfoGet().getName()
            .equals(target.zoneIdcGet().cityIdcInfoGet().getName()), null);
    }

    public java.util.concurrent.ConcurrentMap<String, String> getZoneColorMap() {
        java.util.concurrent.ConcurrentMap<String, String> colors = new java.util.concurrent.ConcurrentHashMap<String, String>();
        for (String item : System.getProperty("zoneclient.colors", "").split(",")) {
            int colon = item.indexOf(':');
            if (colon > 0) {
                colors.put(item.substring(0, colon).trim().toUpperCase(), item.substring(colon + 1).trim());
            }
        }
        return colors;
    }

    public boolean checkWhiteListRPCLoadTest(String interfaceName) {
        return listed("zoneclient.loadtest.whitelist", interfaceName);
    }
}
