/*
 * Logs a received configuration change at info level as its key and new value; the level check
 * skips the call when info is off.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

public class DrmConfigChangeLogUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrmConfigChangeLogUtils.class);

    /**
     * 记录收到的配置变更事件
     * @param key 配置项
     * @param value 新值
     */
    public static void logChangedEvent (String key, Object value) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received config changed event. new {} = {}.", key, value);
        }
    }

}
