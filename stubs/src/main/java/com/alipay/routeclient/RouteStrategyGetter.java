/* Stand-in for the zone route client's source of an application's route strategy. */
package com.alipay.routeclient;

public interface RouteStrategyGetter {

    ZoneRouteStrategy getRouteStrategy(RouteStrategyConfig config);
}
