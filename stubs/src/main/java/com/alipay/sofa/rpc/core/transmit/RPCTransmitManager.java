/* Stand-in for the RPC core's transmit manager: an application whose setting rpc_transmit_url (or the older
 * core_proxy_url) names an address hands its served TR calls on to it; other applications serve them. */
package com.alipay.sofa.rpc.core.transmit;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;

public class RPCTransmitManager {

    public static ProxyResult judgeRequestProxyResult(String appName) {
        String address = appName == null ? null : SofaRuntimeAdapter.getAppProperty(appName,
            "core_proxy_url", "rpc_transmit_url", null);
        return new ProxyResult(address != null && address.trim().length() > 0, address);
    }
}
