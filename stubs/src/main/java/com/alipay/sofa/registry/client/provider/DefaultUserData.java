/* Stand-in for the registry client's pushed data of a subscription. */
package com.alipay.sofa.registry.client.provider;

import com.alipay.sofa.registry.client.api.model.UserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultUserData implements UserData {

    private Map<String, List<String>> zoneData = new HashMap<String, List<String>>();

    private String                    localZone;

    @Override
    public Map<String, List<String>> getZoneData() {
        return zoneData;
    }

    public void setZoneData(Map<String, List<String>> zoneData) {
        this.zoneData = zoneData;
    }

    @Override
    public String getLocalZone() {
        return localZone;
    }

    public void setLocalZone(String localZone) {
        this.localZone = localZone;
    }

    @Override
    public String toString() {
        return "DefaultUserData{localZone=" + localZone + ", zoneData=" + zoneData + '}';
    }
}
