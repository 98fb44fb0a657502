/*
 * Wraps a consumed service proxy for zone-batch routing. After consumption, for
 * SofaServiceMetadata only, it looks through the per-method zone route handlers. If any handler is
 * of type ZONEBATCH, it replaces the metadata's target with a ZoneBatchAspect proxy built from the
 * current target and a Properties holding the uniqueId. The other hooks do nothing.
 */
package com.alipay.sofa.rpc.hookservice;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.process.ProcessHookService;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.zoneapi.ZoneBatchAspect;
import com.alipay.zoneclient.zoneapi.core.ZoneRouteHandler;
import com.alipay.zoneclient.zoneapi.core.ZoneRouteHandlerType;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

/**
 *
 * ZONEBATCH 路由代理
 *
 */
public class ZoneBatchProcessHookService implements ProcessHookService {

    /**
     * Property key under which the service uniqueId is passed to ZoneBatchAspect; it is absent
     * when the metadata has no uniqueId.
     */
    private static final String UNIQUEID = "Uniqueid";

    @Override
    public void preProvide(ServiceMetadata metadata) {
    }

    @Override
    public void preConsume(ServiceMetadata metadata) {
    }

    @Override
    public void afterProvide(ServiceMetadata metadata) {
    }

    @Override
    public void afterConsume(ServiceMetadata metadata) {
        if(metadata instanceof SofaServiceMetadata) {
            SofaServiceMetadata sofmetadata = (SofaServiceMetadata) metadata;
            Object proxy = sofmetadata.getTarget();
            Properties properties = new Properties();
            if(null != sofmetadata.getUniqueId()) {
                properties.setProperty(UNIQUEID, sofmetadata.getUniqueId());
            }
            Map<Method,ZoneRouteHandler> map = sofmetadata.getZoneRouteMap();
            // A null or empty route map leaves the target unchanged.
            if(null != map && map.size() > 0) {
                for(Map.Entry<Method,ZoneRouteHandler> entry : map.entrySet()) {
                    ZoneRouteHandler zoneRoutehandler = entry.getValue();
                    // Which method's handler triggers the wrap does not change the result, since
                    // the proxy is always built from the same target and properties.
                    if (zoneRoutehandler.getZoneRouteType().equals(ZoneRouteHandlerType.ZONEBATCH )) {
                        proxy = ZoneBatchAspect.creatProxy(proxy, properties);
                        sofmetadata.setTarget(proxy);
                        // 多个zonebatch注解时只代理一次
                        return ;
                    }
                }
            }

        }
    }
}
