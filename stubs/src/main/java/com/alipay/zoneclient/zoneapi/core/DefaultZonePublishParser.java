/* Stand-in for the zone route client's parser of a service's publish rule. The rule comes from the system property
 * "zoneclient.publish.<class>" = zone kinds joined by ',' (e.g. "RZONE,GZONE"); a class without one has none. */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.support.ZonePublishParserContext;

import java.util.ArrayList;
import java.util.List;

public class DefaultZonePublishParser {

    public static ZonePublishParserContext parse(Class<?> target, Object properties) {
        String rule = target == null ? null : System.getProperty("zoneclient.publish." + target.getName());
        if (rule == null || rule.trim().isEmpty()) {
            return null;
        }
        List<String> kinds = new ArrayList<String>();
        for (String kind : rule.split(",")) {
            if (!kind.trim().isEmpty()) {
                kinds.add(kind.trim().toUpperCase());
            }
        }
        return new ZonePublishParserContext(kinds);
    }
}
