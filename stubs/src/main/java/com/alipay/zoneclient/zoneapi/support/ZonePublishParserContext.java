/* Stand-in for the zone route client's publish rule of a service: the kinds of zone it is published in. */
package com.alipay.zoneclient.zoneapi.support;

import java.util.List;

public class ZonePublishParserContext {

    private final List<String> zoneType;

    public ZonePublishParserContext(List<String> zoneType) {
        this.zoneType = zoneType;
    }

    public List<String> getZoneType() {
        return zoneType;
    }
}
