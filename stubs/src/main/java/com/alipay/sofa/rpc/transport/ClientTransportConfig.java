/* Stand-in for the RPC core's settings of one client connection: the reference and the provider it goes to. */
package com.alipay.sofa.rpc.transport;

import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.config.ConsumerConfig;

public class ClientTransportConfig {

    private ConsumerConfig<?> consumerConfig;

    private ProviderInfo      providerInfo;

    private int               connectTimeout = 3000;

    private int               invokeTimeout  = 3000;

    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }

    public ClientTransportConfig setConsumerConfig(ConsumerConfig<?> consumerConfig) {
        this.consumerConfig = consumerConfig;
        return this;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public ClientTransportConfig setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public ClientTransportConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getInvokeTimeout() {
        return invokeTimeout;
    }

    public ClientTransportConfig setInvokeTimeout(int invokeTimeout) {
        this.invokeTimeout = invokeTimeout;
        return this;
    }
}
