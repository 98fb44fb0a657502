/* Stand-in for the zone route client's start: init builds the application's route strategy from the zone settings
 * (see DefaultRouteStrategyFactory); there is no zone-management server to ask at zonemngUrl. */
package com.alipay.zoneclient.util;

import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;

public class ZoneClientUtil {

    public void init(String appName, String zonemngUrl) {
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName(appName);
        config.setZonemngUrl(zonemngUrl);
        DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
    }
}
