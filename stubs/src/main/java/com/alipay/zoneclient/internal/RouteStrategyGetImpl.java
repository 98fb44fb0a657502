/* Stand-in for the zone route client's route strategy source: one strategy per application, from the factory. */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouteStrategyGetter;
import com.alipay.routeclient.ZoneRouteStrategy;

public class RouteStrategyGetImpl implements RouteStrategyGetter {

    @Override
    public ZoneRouteStrategy getRouteStrategy(RouteStrategyConfig config) {
        ZoneRouteStrategy strategy = DefaultRouteStrategyFactory.getInstance().getZoneRouteStrategy(
            config.getAppName());
        return strategy != null ? strategy : DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
    }
}
