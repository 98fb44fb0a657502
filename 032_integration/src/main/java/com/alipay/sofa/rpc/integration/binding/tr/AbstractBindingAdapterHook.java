/*
 * Copies binding parameters and zone-routing state onto service metadata, with one method for the
 * reference (consumer) side and one for the service (provider) side. It also builds callback
 * objects, either from a Spring bean name or from a class name. Subclasses call the two
 * postProcess methods, and both of them cast the binding parameter to the extended parameter type.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.AlipayRpcBindingParam;
import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.api.ZoneClientHolder;
import com.alipay.zoneclient.zoneapi.core.DefaultZoneRouteParser;
import com.google.common.base.Strings;

import org.springframework.context.ApplicationContext;

public abstract class AbstractBindingAdapterHook {

    private static final Log LOGGER = LogFactory.getLog(AbstractBindingAdapterHook.class);

    protected void postProcessCommReferenceMetadata(SofaServiceMetadata metadata,
                                                    RpcBinding binding) {

        // Precondition: the binding parameter must be of the extended parameter type, otherwise
        // this cast throws ClassCastException before anything is written.
        AlipayRpcBindingParam alipayRpcBindingParam = (AlipayRpcBindingParam) binding.getParam();

        //vip通道
        //是否只选vip通道地址,已经运行期间的地址不自动删除
        metadata.setVipOnly(alipayRpcBindingParam.isVipOnly());
        //是否强制只选vip通道的地址，运行期间的地址也会自动删除
        metadata.setVipEnforce(alipayRpcBindingParam.isVipEnforce());
        //vip地址URL
        if (!Strings.isNullOrEmpty(alipayRpcBindingParam.getVipUrl())) {
            // The VIP URL is set only when it is non-empty, so an empty value leaves whatever URL
            // the metadata already holds.
            metadata.setVipUrl(alipayRpcBindingParam.getVipUrl());
        }
        //只选择中沪单元化机房的地址
        metadata.setZpOnly(alipayRpcBindingParam.isZpOnly());
        //默认单机房
        if (!metadata.isZpOnly() && ZoneClientHolder.isZoneMode()) {
            // A zone route map is built from the application name and interface class only when
            // zone mode is on and the reference is not restricted to zpOnly addresses; with zpOnly
            // true the map is left untouched.
            metadata.setZoneRouteMap(DefaultZoneRouteParser.parseZoneRoute(metadata.getAppName(),
                metadata.getIfClazz()));
        }

    }

    protected void postProcessCommServiceMetadata(SofaServiceMetadata metadata, RpcBinding binding) {
        //zoneId标记
        if (!Strings.isNullOrEmpty(ZoneClientHolder.self_zone)) {
            // The service is tagged with the local zone id under the "zone" property only when
            // that id is non-empty.
            metadata.addProperty("zone", ZoneClientHolder.self_zone);
        }

        if (ZoneClientHolder.isZoneMode()) {
            // Unlike the reference side, the provider builds the route map whenever zone mode is
            // on, with no zpOnly check.
            metadata.setZoneRouteMap(DefaultZoneRouteParser.parseZoneRoute(metadata.getAppName(),
                metadata.getIfClazz()));
        }

        // The same cast precondition applies here, but the cast runs last, so the zone steps above
        // have already changed the metadata if it fails.
        AlipayRpcBindingParam alipayRpcBindingParam = (AlipayRpcBindingParam) binding.getParam();
        metadata.setOnlyPublishInCloud(alipayRpcBindingParam.isOnlyPublishInCloud());
    }

    /**
     * 获取SpringBean
     *
     * @param appName
     * @param beanRef
     * @param beanClass
     * @param applicationContext
     * @param appClassLoader
     * @return
     */
    public Object getSpringBean(String appName, String beanRef, String beanClass,
                                ApplicationContext applicationContext, ClassLoader appClassLoader) {

        // A beanRef lookup wins when a Spring context is present; otherwise the class name is
        // instantiated; with neither, null is returned. getBean throws when no bean has that name.
        Object callbackHandler = null;
        // 从spring容器获取
        if (applicationContext != null && !Strings.isNullOrEmpty(beanRef)) {
            callbackHandler = applicationContext.getBean(beanRef);
        } else if (!Strings.isNullOrEmpty(beanClass)) { // 通过class反射生成对象
            callbackHandler = newInstance(appName, beanClass, appClassLoader);
        }

        return callbackHandler;
    }

    protected Object newInstance(String appName, String clazz, ClassLoader loader) {

        if (Strings.isNullOrEmpty(clazz)) {
            return null;
        }
        try {
            // Loads and initializes the class through the given loader, then calls its public
            // no-argument constructor. Any failure is logged with code 02107 and rethrown as a
            // RuntimeException that carries the same message.
            Class<?> cls = Class.forName(clazz, true, loader);
            return cls.newInstance();
        } catch (Exception e) {
            String error = LogCodes.getLiteLog("02107", clazz);
            LOGGER.e(appName, e, "02107", clazz);
            throw new RuntimeException(error, e);
        }
    }
}
