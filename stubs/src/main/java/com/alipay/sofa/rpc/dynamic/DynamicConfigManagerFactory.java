/* Stand-in for the RPC core's dynamic configuration managers: one per application and manager name. */
package com.alipay.sofa.rpc.dynamic;

import com.alipay.sofa.rpc.ext.ExtensionLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicConfigManagerFactory {

    private static final Map<String, DynamicConfigManager> MANAGERS = new ConcurrentHashMap<String, DynamicConfigManager>();

    public static synchronized DynamicConfigManager getDynamicManager(String appName, String alias) {
        String key = alias + "@" + appName;
        DynamicConfigManager manager = MANAGERS.get(key);
        if (manager == null) {
            manager = ExtensionLoader.getExtensionLoader(DynamicConfigManager.class).getExtension(alias,
                new Class[] { String.class }, new Object[] { appName });
            MANAGERS.put(key, manager);
        }
        return manager;
    }
}
