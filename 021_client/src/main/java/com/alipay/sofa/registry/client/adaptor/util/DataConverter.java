/*
 * Turns raw registry payloads (lists of Object, and maps of such lists keyed by zone) into the
 * client's String-only UserData and ConfigData models. convertList is the base step: convertMap
 * applies it to each zone, and both convertUserDataMulti overloads use it. One overload keeps the
 * incoming zones; the other files everything under the configured local zone. That zone falls back
 * to DEFAULT_ZONE when the config is null or its zone is empty. convertConfigData instead joins
 * the list into one string with SPLIT_CHAR.
 */
package com.alipay.sofa.registry.client.adaptor.util;

import com.alipay.config.common.protocol.NUserDataMulti;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.model.ConfigData;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.provider.DefaultConfigData;
import com.alipay.sofa.registry.client.provider.DefaultUserData;
import com.alipay.sofa.registry.client.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * @description convert data
 */
public class DataConverter {

    /**
     * split char / 字符换分割符
     */
    public static final String SPLIT_CHAR = "#";


    /**
     * convert list
     *
     * @param dataList dataList
     * @return List
     */
    public static List<String> convertList(List<Object> dataList) {
        // A null list gives a new empty list, so callers never receive null here.
        if (null == dataList) {
            return new ArrayList<>();
        }
        List<String> handleList = new ArrayList<>();
        // filter String
        for (Object datum : dataList) {
            // Non-String elements, null included, are dropped, so [a, 1, null, b] becomes [a, b].
            if (datum instanceof String) {
                handleList.add((String) datum);
            }
        }
        return handleList;
    }

    /**
     * convert map
     *
     * @param zoneMap zoneMap
     * @return Map
     */
    public static Map<String, List<String>> convertMap(Map<String, List<Object>> zoneMap) {
        // A null map gives a new empty map rather than null.
        if (null == zoneMap) {
            return new HashMap<>();
        }
        Map<String, List<String>> zoneDataMap = new HashMap<>();
        // Each zone key is kept even when its list filters down to nothing, so {z1:[1]} becomes
        // {z1:[]}.
        for (Map.Entry<String, List<Object>> entry : zoneMap.entrySet()) {
            String zone = entry.getKey();
            List<Object> dataList = entry.getValue();
            List<String> handleList = convertList(dataList);
            zoneDataMap.put(zone, handleList);
        }
        return zoneDataMap;
    }


    /**
     * convert NUserDataMulti to UserData
     *
     * @param data NUserDataMulti
     * @return UserData
     */
    public static UserData convertUserDataMulti(NUserDataMulti data, RegistryClientConfig config) {
        String localZone = "DEFAULT_ZONE";
        if (null != config && StringUtils.isNotEmpty(config.getZone())) {
            localZone = config.getZone();
        }
        DefaultUserData userData = new DefaultUserData();

        // data is dereferenced without a check, so it must be non-null. A null zone map returned
        // from it still becomes an empty map through convertMap.
        Map<String, List<Object>> zoneData = data.getZoneData();

        Map<String, List<String>> zoneDataMap = convertMap(zoneData);

        userData.setZoneData(zoneDataMap);
        userData.setLocalZone(localZone);
        return userData;
    }

    /**
     * convert List<Object> to UserData, putting all data under the local zone
     *
     * @param data List<Object>
     * @return UserData
     */
    public static UserData convertUserDataMulti(List<Object> data, RegistryClientConfig config) {
        String localZone = "DEFAULT_ZONE";
        if (null != config && StringUtils.isNotEmpty(config.getZone())) {
            localZone = config.getZone();
        }
        List<String> receivedData = convertList(data);

        DefaultUserData userData = new DefaultUserData();
        userData.setLocalZone(localZone);
        Map<String, List<String>> zoneData = new HashMap<String, List<String>>();
        // All received strings go under the one local-zone key, so with zone z1 and data [a, b]
        // the result is {z1:[a, b]}.
        zoneData.put(localZone, receivedData);
        userData.setZoneData(zoneData);
        return userData;
    }


    /**
     * convert List<Object>  to DefaultConfigData
     *
     * @param data List<Object>
     * @return DefaultConfigData
     */
    public static ConfigData convertConfigData(List<Object> data) {
        // Stays null for a null or empty list, so the ConfigData then carries null rather than an
        // empty string.
        String actualData = null;
        if (null != data && data.size() > 0) {
            StringBuilder sb = new StringBuilder();

            // Every element but the last is followed by SPLIT_CHAR, so [a, b, c] gives a#b#c and
            // [a] gives a. Each element is cast to String, so a non-String element throws
            // ClassCastException, and a null element is appended as the text null.
            for (int i = 0; i < data.size(); i++) {
                if (i == data.size() - 1) {
                    sb.append((String)data.get(i));
                } else {
                    sb.append((String)data.get(i)).append(SPLIT_CHAR);
                }
            }
            actualData = sb.toString();
        }

        return new DefaultConfigData(actualData);
    }
}
