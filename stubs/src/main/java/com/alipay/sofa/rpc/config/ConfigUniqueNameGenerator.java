/* Stand-in for the RPC core's unique service name: interface:version, and the unique id after a colon when set. */
package com.alipay.sofa.rpc.config;

public class ConfigUniqueNameGenerator {

    public static final String VERSION = "1.0";

    public static String getUniqueName(AbstractInterfaceConfig<?, ?> config) {
        String uniqueId = config.getUniqueId();
        return config.getInterfaceId() + ":" + VERSION + (uniqueId == null || uniqueId.isEmpty() ? "" : ":" + uniqueId);
    }

    public static String getServiceName(AbstractInterfaceConfig<?, ?> config) {
        return getUniqueName(config);
    }
}
