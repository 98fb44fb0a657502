package com.alipay.sofa.service.api.route;

import java.util.List;

/**
 * Each filter reports its RouteAddressFilterType, whose int value gives its priority among
 * filters.
 */
public interface RouteAddressFilter {
    /**
     * 过滤地址
     *
     * @param infos         地址列表
     * @param uniqueId      id
     * @param protocolType  协议类型
     * @param methodName    方法名
     * @param args          参数
     * @return
     */
    List<RouteAddressInfo> filteAddress(List<RouteAddressInfo> infos, String uniqueId,
                                        String protocolType, String methodName, Object[] args);

    /**
     * get routeAdressFilter type
     * @return
     */
    RouteAddressFilterType getFilterType();
}
