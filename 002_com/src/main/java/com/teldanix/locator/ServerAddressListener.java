package com.teldanix.locator;

import com.alipay.remoting.Url;

import java.util.List;

/**
 * 服务地址监听器
 */
public interface ServerAddressListener {
    /**
     * 服务地址变更
     *
     * @param serverUrls 服务地址列表
     */
    public void onChange(List<Url> serverUrls);
}
