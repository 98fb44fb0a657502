/*
 * Converts a common binding parameter into a SOFA binding parameter, using a converter chosen by
 * binding type. The converters are loaded from the OSGi service registry on first use.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.sofa.runtime.alipaycomp.spi.service.ParamConverter;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.service.api.BindingType;
import com.alipay.sofa.service.api.client.CommonBindingParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamConvertUtil {

    /**
     * Converters keyed by binding type; if two services report the same type, the last one loaded
     * wins.
     */
    private static Map<BindingType, ParamConverter> typeConverterMap = new ConcurrentHashMap<BindingType, ParamConverter>();

    public static BindingParam convert(CommonBindingParameter commonBindingParameter) {
        synchronized (typeConverterMap) {
            // Loading happens only while the map is empty and under its lock, so later calls skip
            // it. Converter services registered after the first load are not picked up.
            if (typeConverterMap.isEmpty()) {
                List<OsgiServiceHolder<ParamConverter>> serviceHolderList = OsgiFrameworkUtils
                    .getServices(SofaAlipayActivator.sofaPluginBundleContext, ParamConverter.class);
                if (serviceHolderList == null) {
                    // With no services found the map stays empty, so the next call tries again.
                    return null;
                }
                for (OsgiServiceHolder<ParamConverter> holder : serviceHolderList) {
                    ParamConverter converter = holder.getService();
                    typeConverterMap.put(converter.getBindingType(), converter);
                }
            }
        }
        BindingType type = commonBindingParameter.getBindingType();
        if (typeConverterMap.containsKey(type)) {
            return typeConverterMap.get(type).convert(commonBindingParameter);
        }
        return null;
    }

}
