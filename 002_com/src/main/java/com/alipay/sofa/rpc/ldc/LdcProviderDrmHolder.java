/*
 * Lazily built singleton that owns one LdcPublishDrmConfig and registers it with DRMClient under
 * the application name from the "sofa.app.name" setting.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.common.RpcConfigs;

public class LdcProviderDrmHolder {

    private LdcProviderDrmHolder() {
        String appName = RpcConfigs.getStringValue("sofa.app.name");
        DRMClient.getInstance().register(resourceObject, appName);
    }

    private static LdcPublishDrmConfig        resourceObject = new LdcPublishDrmConfig();

    public LdcPublishDrmConfig getResourceObject() {
        return resourceObject;
    }

    public static LdcProviderDrmHolder getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    private static class SingletonClassInstance {
        /**
         * Created on the first getInstance call, after the outer class has set resourceObject, so
         * registration never sees null.
         */
        private static LdcProviderDrmHolder INSTANCE = new LdcProviderDrmHolder();
    }
}
