/*
 * Parses a client id of the form ip@instanceName@unitName, where the instance name may carry a
 * fourth '#'-separated segment of Base64-encoded JSON with data-center and dev-group entries. The
 * constructor fills the parsed fields once. The static helpers work without an instance:
 * key2Base64 builds that segment, and base642Map and extractExtMap read it back.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.com.shade.alibaba.fastjson.JSON;
import com.alipay.sofa.sofamq.org.shade.apache.commons.codec.binary.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClientId {
    public static final String ANTQ_PREFIX = "@ANTQ@";

    /**
     * The constructor reads the data center and dev group under these keys of the decoded
     * extension map.
     */
    public static final String EXT_DATA_CENTER_KEY = "0";
    public static final String EXT_DEV_GROUP_KEY = "1";
    private String clientId;
    private String clientIP;
    private String instanceName;
    private String unitName;
    private String dataCenter;
    private boolean antq;
    private String devGroup;

    public ClientId(String clientId) {
        this.clientId = clientId;
        // Ids starting with ANTQ_PREFIX are only flagged, so IP, instance, unit, data center and
        // dev group all stay null.
        if (clientId.startsWith(ANTQ_PREFIX)) {
            antq = true;
            return;
        }
        // String.split drops trailing empty parts, so "host@" yields one part and leaves
        // instanceName and unitName null.
        String[] clientParts = clientId.split("@");
        if (clientParts.length > 0) {
            this.clientIP = clientParts[0];
        }
        if (clientParts.length > 1) {
            this.instanceName = clientParts[1];
            String[] instanceNameParts = instanceName.split("#");
            // the fourth '#'-separated part holds base64-encoded extension data
            if (instanceNameParts.length > 3) {
                Map<String, Object> ext = base642Map(instanceNameParts[3]);
                dataCenter = (String) ext.get(EXT_DATA_CENTER_KEY);
                devGroup = (String) ext.get(EXT_DEV_GROUP_KEY);
            }

        }

        if (clientParts.length > 2) {
            this.unitName = clientParts[2];
        }

    }

    public static Map<String, Object> extractExtMap(String fullClientId) {
        String[] clientParts = fullClientId.split("@");
        if (clientParts.length > 1) {
            String instanceName = clientParts[1];
            String[] instanceNameParts = instanceName.split("#");
            return extractExtMap(instanceNameParts);
        }
        return Collections.emptyMap();
    }

    private static Map<String, Object> extractExtMap(String[] instanceNameParts) {
        final int extInfoIdx = 3;
        if (instanceNameParts.length >= 4) {
            return base642Map(instanceNameParts[extInfoIdx]);
        }
        return Collections.emptyMap();
    }

    /**
     * Arguments alternate key and value. An odd count throws, a pair with a null key or value is
     * skipped, and a repeated key keeps the later value.
     */
    public static String key2Base64(Object... kvs) {
        if (kvs.length % 2 != 0) {
            throw new IllegalArgumentException("kvs args num should be mean, kvs=" + Arrays.toString(kvs));
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kvs.length; i += 2) {
            if (kvs[i] != null && kvs[i + 1] != null) {
                map.put(kvs[i].toString(), kvs[i + 1]);
            }
        }
        return Base64.encodeBase64String(JSON.toJSONBytes(map));
    }

    /**
     * The decoded bytes become a String in the platform default charset before JSON parsing.
     */
    public static Map<String, Object> base642Map(String base64Str) {
        return JSON.parseObject(new String(Base64.decodeBase64(base64Str)));
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public boolean isAntq() {
        return antq;
    }

    public String getDevGroup() {
        return devGroup;
    }

    public void setDevGroup(String devGroup) {
        this.devGroup = devGroup;
    }

    @Override
    public String toString() {
        return clientId;
    }

}
