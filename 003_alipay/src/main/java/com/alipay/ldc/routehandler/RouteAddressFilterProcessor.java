/*
 * Applies a service's own RouteAddressFilter to a candidate address list. Each AddressInfo is
 * copied into a RouteAddressInfo, the filter runs only if its type matches the requested one, and
 * the result is copied back. When the filter is absent or of another kind, does not match, returns
 * nothing or throws, the caller gets the original list object unchanged.
 */
package com.alipay.ldc.routehandler;

import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.service.api.route.RouteAddressFilter;
import com.alipay.sofa.service.api.route.RouteAddressFilterType;
import com.alipay.sofa.service.api.route.RouteAddressInfo;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteAddressFilterProcessor {

    private static final Log log = LogFactory.getLog(RouteAddressFilterProcessor.class);

    /**
     * 读取服务端发布的address过滤器
     */
    public static List<AddressInfo> addressFilterProcess(SofaServiceMetadata metadata,
                                                         List<AddressInfo> inURLs, String zoneName,
                                                         String serviceName, String methodName,
                                                         Object[] args,
                                                         RouteAddressFilterType filterType) {

        Object filter = metadata.getAddressFilter();
        // A filter object of any type other than RouteAddressFilter is ignored, as is a missing
        // one.
        if (filter == null || !(filter instanceof RouteAddressFilter)) {
            return inURLs;// 说明没有自定义过滤器
        } else {
            // Only URL, protocol URL, params and port/context are copied. The filter sees just
            // these fields, and the returned AddressInfo objects are new ones that carry only
            // these four.
            List<RouteAddressInfo> convertInURLs = convertToRouteAddresses(inURLs);
            RouteAddressFilter routeAddressFilter = (RouteAddressFilter) filter;
            try {
                // A filter reporting a null type counts as CONFIGSERVER, so a CONFIGSERVER request
                // runs it. A null filterType argument raises NullPointerException here, which the
                // catch turns into the unfiltered list.
                if (!filterType.equals(checkFilterType(routeAddressFilter.getFilterType()))) {
                    return inURLs;// 说明不是需要过滤的类型，即不执行过滤
                }
                List<RouteAddressInfo> filterURLs = routeAddressFilter.filteAddress(convertInURLs,
                        zoneName, serviceName, methodName, args);
                // A null or empty result keeps every address, so a filter cannot remove all
                // candidates.
                if (filterURLs == null || filterURLs.size() <= 0) {
                    return inURLs;// 说明没有过滤掉地址，即不执行过滤
                }
                return convertToAddresses(filterURLs);
            } catch (Exception e) {
                log.error("invock address filter:" + filter.getClass().getName() + " error!");
                return inURLs;
            }
        }
    }

    /**
     * 地址过滤类型检查
     */
    private static RouteAddressFilterType checkFilterType(RouteAddressFilterType filterType) {
        if (filterType != null) {
            return filterType;
        }
        return RouteAddressFilterType.CONFIGSERVER;
    }

    private static List<RouteAddressInfo> convertToRouteAddresses(List<AddressInfo> inURLs) {
        List<RouteAddressInfo> outURLs = new ArrayList<RouteAddressInfo>();

        // A null or empty input yields an empty list, never null; the same holds in
        // convertToAddresses.
        if (inURLs != null && inURLs.size() > 0) {
            RouteAddressInfo routeAddressInfo = null;
            for (AddressInfo addressInfo : inURLs) {
                routeAddressInfo = new RouteAddressInfo();
                routeAddressInfo.setUrl(addressInfo.getUrl());
                routeAddressInfo.setProtocolUrl(addressInfo.getProtocolUrl());
                routeAddressInfo.setParams(addressInfo.getParams());
                routeAddressInfo.setPortAndContextUrl(addressInfo.getPortAndContextUrl());

                outURLs.add(routeAddressInfo);
            }
        }
        return outURLs;
    }

    private static List<AddressInfo> convertToAddresses(List<RouteAddressInfo> inURLs) {
        List<AddressInfo> outURLs = new ArrayList<AddressInfo>();

        if (inURLs != null && inURLs.size() > 0) {
            AddressInfo routeAddressInfo = null;
            for (RouteAddressInfo addressInfo : inURLs) {
                routeAddressInfo = new AddressInfo();
                routeAddressInfo.setUrl(addressInfo.getUrl());
                routeAddressInfo.setProtocolUrl(addressInfo.getProtocolUrl());
                routeAddressInfo.setParams(addressInfo.getParams());
                routeAddressInfo.setPortAndContextUrl(addressInfo.getPortAndContextUrl());

                outURLs.add(routeAddressInfo);
            }
        }
        return outURLs;
    }

}
