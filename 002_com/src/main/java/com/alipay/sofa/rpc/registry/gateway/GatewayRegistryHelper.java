package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;

import java.util.Map;

/**
 * Data ids and provider addresses of services published to the gateway.
 */
public class GatewayRegistryHelper {

    /**
     * The unique service name and the protocol, e.g. "com.foo.Bar:1.0@bolt".
     */
    public static String buildListDataId(ProviderConfig config, String protocol) {
        return ConfigUniqueNameGenerator.getUniqueName(config) + "@" + protocol;
    }

    /**
     * protocol://host:port?appName=..&interface=..&uniqueId=.. followed by the service's parameters; a server bound
     * to every address is published under this machine's address.
     */
    public static String convertProviderToUrls(ProviderConfig config, ServerConfig server) {
        String host = server.getHost();
        if (host == null || host.isEmpty() || "0.0.0.0".equals(host)) {
            host = SystemInfo.getLocalHost();
        }
        ProviderInfo providerInfo = new ProviderInfo(host, server.getPort()).setProtocolType(server.getProtocol());
        if (config.getAppName() != null) {
            providerInfo.setStaticAttr("appName", config.getAppName());
        }
        providerInfo.setStaticAttr("interface", config.getInterfaceId());
        if (config.getUniqueId() != null && !config.getUniqueId().isEmpty()) {
            providerInfo.setStaticAttr("uniqueId", config.getUniqueId());
        }
        Map<String, String> parameters = config.getParameters();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            providerInfo.setStaticAttr(e.getKey(), e.getValue());
        }
        return ProviderHelper.toUrl(providerInfo);
    }

    public static ProviderInfo parseProviderInfo(String url) {
        return ProviderHelper.toProviderInfo(url);
    }
}
