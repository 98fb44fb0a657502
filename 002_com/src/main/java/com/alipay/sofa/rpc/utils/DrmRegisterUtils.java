/*
 * Registers an object with the DRM client under the fixed region sofa and the fixed app name
 * config, building fresh metadata on each call. Any Throwable from registration is logged with the
 * object's simple class name and swallowed, so callers cannot tell whether registration succeeded.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

public class DrmRegisterUtils {
    /**
     * logger
     */
    private static final Logger LOGGER        = LoggerFactory
                                                  .getLogger(DrmRegisterUtils.class);
    private static final String REGION = "sofa";
    private static final String APP_NAME = "config";

    /**
     * drm 注册资源元数据

     * */

    private static Config createDrmMetaDataConfig() {
        // A new Config is built on each call, so separate registrations never share one metadata
        // object.
        Config config = new Config();
        config.setRegion(REGION);
        config.setAppName(APP_NAME);
        return config;
    }
    public static void registerDrmResource(Object object) {
        try {

            DRMClient.getInstance().register(object, createDrmMetaDataConfig());

        } catch (Throwable t) {
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_REG_DRM_OBJECT,
                    object.getClass().getSimpleName()), t);
        }
    }

}
