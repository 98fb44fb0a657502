/* Stand-in for the zone route client's parser of zone-routed methods. The rules come from system properties
 * "zoneclient.route.<interface>.<method>" = "<uid argument index>[,<eid argument index>][:ZONEBATCH]". */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaultZoneRouteParser {

    public static Map<Method, ZoneRouteHandler> parseZoneRoute(String appName, Class<?> interfaceClass) {
        Map<Method, ZoneRouteHandler> handlers = new HashMap<Method, ZoneRouteHandler>();
        if (interfaceClass == null) {
            return handlers;
        }
        for (Method method : interfaceClass.getMethods()) {
            String rule = System.getProperty("zoneclient.route." + interfaceClass.getName() + "." + method.getName());
            if (rule == null || rule.trim().isEmpty()) {
                continue;
            }
            ZoneRouteHandlerType type = ZoneRouteHandlerType.ZONEROUTE;
            int colon = rule.indexOf(':');
            if (colon >= 0) {
                type = ZoneRouteHandlerType.valueOf(rule.substring(colon + 1).trim().toUpperCase());
                rule = rule.substring(0, colon);
            }
            String[] indexes = rule.split(",");
            handlers.put(method, new ZoneRouteHandler(type, Integer.parseInt(indexes[0].trim()),
                indexes.length > 1 ? Integer.parseInt(indexes[1].trim()) : -1));
        }
        return handlers;
    }

    /** the user id (and elastic id) of a call to a zone-routed method; an empty context for other methods */
    @SuppressWarnings("unchecked")
    public static ZoneRouteParserContext getContext(Method method, Object[] args, Map<String, Object> properties) {
        ZoneRouteParserContext context = new ZoneRouteParserContext();
        Object map = properties == null ? null : properties.get("ZoneRouteMap");
        ZoneRouteHandler handler = map instanceof Map ? ((Map<Method, ZoneRouteHandler>) map).get(method) : null;
        if (handler == null && map instanceof Map && method != null) {
            // the served object's method matches the interface method of the same signature
            for (Map.Entry<Method, ZoneRouteHandler> entry : ((Map<Method, ZoneRouteHandler>) map).entrySet()) {
                if (entry.getKey().getName().equals(method.getName())
                    && Arrays.equals(entry.getKey().getParameterTypes(), method.getParameterTypes())) {
                    handler = entry.getValue();
                }
            }
        }
        if (handler != null && args != null) {
            if (handler.getUidIndex() >= 0 && handler.getUidIndex() < args.length && args[handler.getUidIndex()] != null) {
                context.setUid(String.valueOf(args[handler.getUidIndex()]));
            }
            if (handler.getEidIndex() >= 0 && handler.getEidIndex() < args.length && args[handler.getEidIndex()] != null) {
                context.setEid(String.valueOf(args[handler.getEidIndex()]));
            }
        }
        return context;
    }
}
