/* Stand-in for the RPC core's unique service name: the interface, and the unique id after a colon when set. */
package com.alipay.sofa.rpc.config;

public class ConfigUniqueNameGenerator {

    public static String getUniqueName(AbstractInterfaceConfig<?, ?> config) {
        String uniqueId = config.getUniqueId();
        return config.getInterfaceId() + (uniqueId == null || uniqueId.isEmpty() ? "" : ":" + uniqueId);
    }

    public static String getServiceName(AbstractInterfaceConfig<?, ?> config) {
        return getUniqueName(config);
    }
}
