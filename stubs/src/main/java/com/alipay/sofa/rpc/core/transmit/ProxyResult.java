/* Stand-in for the RPC core's transmit decision: whether a served call is handed on to another address. */
package com.alipay.sofa.rpc.core.transmit;

public class ProxyResult {

    private final boolean proxy;
    private final String  proxyAddress;

    public ProxyResult(boolean proxy, String proxyAddress) {
        this.proxy = proxy;
        this.proxyAddress = proxyAddress;
    }

    public boolean isProxy() {
        return proxy;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }
}
