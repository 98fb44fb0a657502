/*
 * Supplies the current list of server Urls a client should connect to.
 */
package com.teldanix.locator;

import com.alipay.remoting.Url;

import java.util.List;

public interface ServerManager {

    /**
     * 获得地址列表
     *
     * @return 要连接的地址列表
     */
    public List<Url> getServerUrls();

}
