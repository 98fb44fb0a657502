/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.spi;

/** One provider address: "host:port", the protocol URL, port and context, and the parameters after '?'. */
public class AddressInfo {

    private String url;
    private String protocolUrl;
    private String portAndContextUrl;
    private String params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public String getPortAndContextUrl() {
        return portAndContextUrl;
    }

    public void setPortAndContextUrl(String portAndContextUrl) {
        this.portAndContextUrl = portAndContextUrl;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return params == null ? url : url + "?" + params;
    }
}
