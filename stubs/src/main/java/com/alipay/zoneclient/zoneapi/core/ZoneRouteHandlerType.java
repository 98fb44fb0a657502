/* Stand-in for the zone route client's kinds of zone-routed method. */
package com.alipay.zoneclient.zoneapi.core;

public enum ZoneRouteHandlerType {
    ZONEROUTE, ZONEBATCH
}
