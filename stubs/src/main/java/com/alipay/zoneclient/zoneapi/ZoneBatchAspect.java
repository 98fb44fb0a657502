/* Stand-in for the zone route client's batch aspect: a proxy of the service that runs each call with its user id
 * (from the method's zone route rule) recorded as the call's routing key. */
package com.alipay.zoneclient.zoneapi;

import com.alipay.zoneclient.zoneapi.core.DefaultZoneRouteParser;
import com.alipay.zoneclient.zoneapi.core.ZoneRouteHandler;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ZoneBatchAspect {

    public static Object creatProxy(final Object target, Properties properties) {
        Class<?>[] interfaces = target.getClass().getInterfaces();
        if (interfaces.length == 0) {
            return target;
        }
        final Map<Method, ZoneRouteHandler> handlers = new HashMap<Method, ZoneRouteHandler>();
        for (Class<?> iface : interfaces) {
            handlers.putAll(DefaultZoneRouteParser.parseZoneRoute(null, iface));
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("ZoneRouteMap", handlers);
                ZoneRouteParserContext context = DefaultZoneRouteParser.getContext(method, args, props);
                if (context.getUid() != null) {
                    NonLdcZoneUIDThreadLocal.set(context.getUid(), context.getEid());
                }
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }
}
