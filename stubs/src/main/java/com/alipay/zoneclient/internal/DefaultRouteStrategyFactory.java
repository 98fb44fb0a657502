/* Stand-in for the zone route client's factory. There is no zone-management server here: the zones come from the
 * system property "zoneclient.zones", e.g. "RZ00A:HZ:00-49;RZ00B:SH:50-99:elastic;GZ00A:HZ;CZ00A:HZ;CZ00B:SH" (zone,
 * city, user-id range for R zones, "elastic"); the local zone from the settings or com.alipay.ldc.zone. */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultRouteStrategyFactory {

    private static final DefaultRouteStrategyFactory INSTANCE   = new DefaultRouteStrategyFactory();

    private final Map<String, ZoneRouteStrategy>     strategies = new ConcurrentHashMap<String, ZoneRouteStrategy>();

    public static DefaultRouteStrategyFactory getInstance() {
        return INSTANCE;
    }

    public ZoneRouteStrategy creatZoneRouteStrategy(RouteStrategyConfig config) {
        List<ZoneInfo> zones = new ArrayList<ZoneInfo>();
        for (String entry : System.getProperty("zoneclient.zones", "").split(";")) {
            String[] parts = entry.trim().split(":");
            if (parts.length < 2) {
                continue;
            }
            int from = -1;
            int to = -1;
            boolean elastic = false;
            for (int i = 2; i < parts.length; i++) {
                if ("elastic".equals(parts[i])) {
                    elastic = true;
                } else {
                    String[] range = parts[i].split("-");
                    from = Integer.parseInt(range[0]);
                    to = Integer.parseInt(range[1]);
                }
            }
            zones.add(new ZoneInfo(parts[0], new IdcInfo(new CityIdcInfo(parts[1])), elastic, from, to));
        }
        String localZone = config.getDefaultLocalZone() != null ? config.getDefaultLocalZone() : System
            .getProperty("com.alipay.ldc.zone");
        ZoneRouteStrategy strategy = new ZoneRouteStrategy(zones, localZone);
        strategies.put(config.getAppName(), strategy);
        return strategy;
    }

    public ZoneRouteStrategy getZoneRouteStrategy(String appName) {
        return strategies.get(appName);
    }
}
