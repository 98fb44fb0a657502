/* Stand-in for the config-server client's data of a multi-zone subscription: each zone's published items. */
package com.alipay.config.common.protocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NUserDataMulti {

    private final Map<String, List<Object>> zoneData;

    public NUserDataMulti(Map<String, List<Object>> zoneData) {
        this.zoneData = zoneData == null ? new LinkedHashMap<String, List<Object>>() : zoneData;
    }

    /** items as the caller reads them: the published strings, or any object */
    @SuppressWarnings("unchecked")
    public <T> Map<String, List<T>> getZoneData() {
        return (Map<String, List<T>>) (Map<String, ?>) zoneData;
    }

    @Override
    public String toString() {
        return "NUserDataMulti" + zoneData;
    }
}
