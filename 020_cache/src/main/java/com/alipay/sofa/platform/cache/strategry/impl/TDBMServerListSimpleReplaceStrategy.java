/*
 * Replaces a server config list wholesale. Under the old list's lock it clears that list and
 * refills it with a new TDBMServerConfig built from each entry of the new list, which is left
 * unchanged.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.TBCacheManager;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.strategry.TDBMServerListResetStrategy;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 简单的server列表修改策略。完全覆盖原列表。
 * 
 * 
 */
public class TDBMServerListSimpleReplaceStrategy implements TDBMServerListResetStrategy {

    private static final Logger logger = Logger.getLogger(TBCacheManager.class);

    public boolean execute(List<TDBMServerConfig> oldServerList,
                           List<TDBMServerConfig> newServerList) {
        /*把原列表清空，向原列表中添加新列表的所有项*/
        synchronized (oldServerList) {
            String oldServerListText = String.valueOf(oldServerList);
            // The old list is cleared before the new list is read, so a null newServerList leaves
            // it empty when the NullPointerException is thrown.
            oldServerList.clear();
            Iterator<TDBMServerConfig> item = newServerList.iterator();
            TDBMServerConfig cfg;
            while (item.hasNext()) {
                cfg = item.next();
                oldServerList.add(new TDBMServerConfig(cfg));
            }
            // Logged after the refill; the old entries were captured before the list was cleared.
            logger.warn("the  server list:" + oldServerListText + " is reset to " + newServerList);
            return true;
        }
    }

}
