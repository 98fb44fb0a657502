/* Stand-in for the registry client's pushed data of a subscription: each zone's items and the local zone. */
package com.alipay.sofa.registry.client.api.model;

import java.util.List;
import java.util.Map;

public interface UserData {

    Map<String, List<String>> getZoneData();

    String getLocalZone();
}
