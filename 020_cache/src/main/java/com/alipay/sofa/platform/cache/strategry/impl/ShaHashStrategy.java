/*
 * Picks a server position from the SHA hex string of the key's toString, taking its hashCode
 * modulo the count given to setCurServer.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.impl.DigestUtils;
import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;

import java.util.List;

/**
 * 
 * 根据key的sha散列值定位服务器的策略
 * 
 */
public class ShaHashStrategy implements TDBMHashStrategy {

    int maxServers = 0;

    public int getServerIndex(Object key) {
        String hash = DigestUtils.shaHex(key.toString());
        int hashCode = hash.hashCode();

        // setCurServer must have set a nonzero count first, or the modulo throws
        // ArithmeticException.
        return Math.abs(hashCode % maxServers);
    }

    public void setCurServer(int maxSize, List<TDBMServerConfig> configServer) {
        this.maxServers = maxSize;
    }

}
