/* Stand-in for the zone route client's rule of one zone-routed method: which arguments hold the user id and the
 * elastic id. */
package com.alipay.zoneclient.zoneapi.core;

public class ZoneRouteHandler {

    private final ZoneRouteHandlerType zoneRouteType;

    private final int                  uidIndex;

    private final int                  eidIndex;

    public ZoneRouteHandler(ZoneRouteHandlerType zoneRouteType, int uidIndex, int eidIndex) {
        this.zoneRouteType = zoneRouteType;
        this.uidIndex = uidIndex;
        this.eidIndex = eidIndex;
    }

    public ZoneRouteHandlerType getZoneRouteType() {
        return zoneRouteType;
    }

    public int getUidIndex() {
        return uidIndex;
    }

    public int getEidIndex() {
        return eidIndex;
    }
}
