/*
 * Fluent bean in which each setter returns this, so a config can be built in one chain.
 */
package com.alipay.sofa.rpc.transmit;

/**
 * 发送网关配置：转发的目标地址、转发比例与超时
 */
public class TransmitConfig {

    /**
     * 转发目标地址（地址或VIP）
     */
    private String address;

    /**
     * 转发比例，0-100
     */
    private int    weight;

    /**
     * 转发超时，毫秒
     */
    private int    timeout = 3000;

    public String getAddress() {
        return address;
    }

    public TransmitConfig setAddress(String address) {
        this.address = address;
        return this;
    }

    public int getWeight() {
        return weight;
    }

    public TransmitConfig setWeight(int weight) {
        // No range check is made here; whatever int is passed is stored.
        this.weight = weight;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public TransmitConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
