/* Stand-in for a server behind a VIP domain, as the VIP client reports it: address, port and data center. */
package com.alipay.sofa.sofamq.com.shade.alipay.antvip.client;

public class RealServer {

    private final String ip;

    private final int    port;

    private final String dataCenter;

    public RealServer(String ip, int port, String dataCenter) {
        this.ip = ip;
        this.port = port;
        this.dataCenter = dataCenter;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDataCenter() {
        return dataCenter;
    }
}
