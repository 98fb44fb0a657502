/*
 * Builds the published name of a web service, either from the application name plus a name derived
 * from the interface, or from a configured compatible URL.
 */
package com.alipay.sofa.rpc.remoting.ws.service;

import com.alibaba.common.lang.StringUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * ws service 工具类
 */
public abstract class ServiceUtils {

    /**
     * get service name
     * 
     * @param appName
     * @param aInterface
     * @return
     */
    public static String getServiceName(String appName, Class<?> aInterface) {
        // Example: for app "demo", if the XFire helper yields "OrderService", the result is
        // "demo/orderService".
        return appName + "/"
            + StringUtil.uncapitalize(org.codehaus.xfire.util.ServiceUtils.makeServiceNameFromClassName(aInterface));
    }

    public static String getServiceName(String appName, ServiceMetadata serviceMetadata) {
        String serviceUrl = serviceMetadata.getProperty("sofa.service.binding.ws.compatibleServiceUrl");
        if (null == serviceUrl)
            return getServiceName(appName, serviceMetadata.getIfClazz());
        // A configured URL takes priority over the interface name; one leading slash is dropped,
        // so "/a/b" becomes "a/b", and any other value is returned unchanged.
        if (serviceUrl.startsWith("/"))
            return serviceUrl.substring(1);
        return serviceUrl;
    }
}
