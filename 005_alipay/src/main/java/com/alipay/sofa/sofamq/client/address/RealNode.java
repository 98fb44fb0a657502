package com.alipay.sofa.sofamq.client.address;

/**
 * A name server behind a VIP domain: its address and data center.
 */
public class RealNode {

    private final String address;

    private final String dataCenter;

    public RealNode(String address, String dataCenter) {
        this.address = address;
        this.dataCenter = dataCenter;
    }

    public String getAddress() {
        return address;
    }

    public String getDataCenter() {
        return dataCenter;
    }
}
