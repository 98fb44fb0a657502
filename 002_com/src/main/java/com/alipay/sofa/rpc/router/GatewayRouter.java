/*
 * Routes a consumer only to the providers in the address holder's "gateway" group. It is loaded
 * only when one of the consumer's registries uses the "gateway" protocol, and init must store the
 * bootstrap before route is called.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.AddressHolder;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;

import java.util.List;

/**
 * 通过订阅gateway的注册中心来拿到注册的服务信息
 *
 * 
 */
@AutoActive(consumerSide = true)
@Extension(value = "gateway", override = true, order = -18000)
public class GatewayRouter extends Router {

    protected ConsumerBootstrap consumerBootstrap;
    /**
     * Serves both as the group name read in route and as the registry protocol matched in
     * needToLoad.
     */
    private String              GATEWAY_KEY = "gateway";

    @Override
    public void init(ConsumerBootstrap consumerBootstrap) {
        this.consumerBootstrap = consumerBootstrap;
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        // The request and the list from earlier routers are ignored; whatever the "gateway" group
        // holds replaces them.
        AddressHolder addressHolder = consumerBootstrap.getCluster().getAddressHolder();
        return addressHolder.getProviderInfos(GATEWAY_KEY);
    }

    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        List<RegistryConfig> registrys = consumerConfig.getRegistry();
        // A null or empty registry list means there is no gateway registry, so the router is
        // skipped.
        if (CommonUtils.isEmpty(registrys)) {
            return false;
        }
        for (RegistryConfig registryConfig : registrys) {
            // Calling equals on the constant means a registry with a null protocol is passed over
            // instead of throwing; the first match is enough.
            if (GATEWAY_KEY.equals(registryConfig.getProtocol())) {
                return true;
            }
        }
        return false;
    }
}
