/*
 * Holds the dynamic publish and route settings both as raw JSON strings and as lookup maps parsed
 * from them. Each setter parses a JSON array of objects into a new map keyed by "serviceName",
 * with "cell" or "rule" as the value. It then swaps the new map in, so readers holding the old map
 * are not disturbed mid-update.
 */
package com.alipay.sofa.rpc.ldc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.common.FastJsonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

@DResource(id = "com.alipay.sofa.rpc.ldc.route.drm.config")
public class LdcPublishDrmConfig {
    private Map<String, String> pubContents = new HashMap<String, String>();

    private Map<String, String> routeContents = new HashMap<String, String>();
    @DAttribute
    private String              publishConfig;
    @DAttribute
    private String              routeConfig;

    public String getPublishConfig() {
        return publishConfig;
    }

    public void setPublishConfig(String publishConfig) {
        // An empty string clears the map. Example: [{"serviceName":"svc","cell":"a,b"}] gives
        // pubContents {svc="a,b"}; a repeated service name keeps its last entry.
        if (StringUtils.isEmpty(publishConfig)) {
            pubContents = new HashMap<String, String>();
        } else {
            Map<String, String> temp = new HashMap<String, String>();
            JSONArray jsonArray = FastJsonUtils.parseArray(publishConfig);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                temp.put(jsonObject.getString(LdcPublishDrmConfigConstants.SERVICE_NAME),
                    jsonObject.getString(LdcPublishDrmConfigConstants.CELL));
            }
            pubContents = temp;
        }
        // The raw string is stored only after parsing, so a parse error leaves both it and the map
        // as they were.
        this.publishConfig = publishConfig;
    }

    public String getRouteConfig() {
        return routeConfig;
    }

    public void setRouteConfig(String routeConfig) {
        if (StringUtils.isEmpty(routeConfig)) {
            routeContents = new HashMap<String, String>();
        } else {
            Map<String, String> temp = new HashMap<String, String>();
            JSONArray jsonArray = FastJsonUtils.parseArray(routeConfig);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // DrmLdcRouteProvider looks a rule up by "service:method" and then by the service
                // name, so either form may be used as serviceName.
                temp.put(jsonObject.getString(LdcPublishDrmConfigConstants.SERVICE_NAME),
                    jsonObject.getString(LdcPublishDrmConfigConstants.RULE));
            }
            routeContents = temp;
        }
        this.routeConfig = routeConfig;
    }

    public Map<String, String> getPubContents() {
        return pubContents;
    }

    public Map<String, String> getRouteContents() {
        return routeContents;
    }
}
