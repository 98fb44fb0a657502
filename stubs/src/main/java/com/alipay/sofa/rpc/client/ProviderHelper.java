/* Stand-in for the RPC core's provider address parser: [protocol://]host:port[/path][?key=value&...]. */
package com.alipay.sofa.rpc.client;

public class ProviderHelper {

    public static ProviderInfo toProviderInfo(String url) {
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.setOriginUrl(url);
        String rest = url.trim();
        int idx = rest.indexOf("://");
        if (idx >= 0) {
            providerInfo.setProtocolType(rest.substring(0, idx));
            rest = rest.substring(idx + 3);
        }
        idx = rest.indexOf('?');
        if (idx >= 0) {
            for (String pair : rest.substring(idx + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // Each query pair is kept only as a static attribute here, whereas SOFARPC's
                    // parser also copies some of them, such as the weight, into fields of the
                    // provider; this stub's ProviderInfo has no such fields.
                    providerInfo.setStaticAttr(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            rest = rest.substring(0, idx);
        }
        idx = rest.indexOf('/');
        if (idx >= 0) {
            providerInfo.setPath(rest.substring(idx + 1));
            rest = rest.substring(0, idx);
        }
        idx = rest.lastIndexOf(':');
        if (idx >= 0) {
            providerInfo.setHost(rest.substring(0, idx));
            providerInfo.setPort(Integer.parseInt(rest.substring(idx + 1)));
        } else {
            providerInfo.setHost(rest);
        }
        return providerInfo;
    }

    public static String toUrl(ProviderInfo providerInfo) {
        StringBuilder sb = new StringBuilder(providerInfo.getProtocolType()).append("://")
            .append(providerInfo.getHost()).append(':').append(providerInfo.getPort());
        if (providerInfo.getPath() != null) {
            sb.append('/').append(providerInfo.getPath());
        }
        char sep = '?';
        for (java.util.Map.Entry<String, String> e : providerInfo.getStaticAttrs().entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = '&';
        }
        return sb.toString();
    }
}
