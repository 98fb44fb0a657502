/*
 * Supplies provider addresses from the subscribed registry to the consumer's router chain. It is
 * loaded only when there is no direct URL and the consumer subscribes. init must run first,
 * because route reaches the cluster's AddressHolder through the stored bootstrap. If an earlier
 * router already produced providers, they pass through unchanged. Otherwise zone mode lets the
 * request's uid pick one zone group, and outside zone mode the "_DEFAULT" group is used, with
 * every group merged when it is empty. Results are appended to a non-null incoming list, so the
 * caller's list is changed in place.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.AddressHolder;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务发现路由
 * 
 */
@Extension(value = "registry", override = true, order = -17000)
@AutoActive(consumerSide = true)
public class DsrRegistryRouter extends Router {
    /**
     * 路由的方式
     */
    public static final String RPC_REGISTRY_ROUTER = "REGISTRY";
    /**
     * 消费者配置
     */
    protected ConsumerBootstrap consumerBootstrap;

    @Override
    public void init(ConsumerBootstrap consumerBootstrap) {
        // Kept so that route can reach the consumer config and the cluster address holder on every
        // call; route relies on init having stored it.
        this.consumerBootstrap = consumerBootstrap;
    }

    /**
     * 需要加载的条件：<br>
     * -- 未进行直连 <br>
     * -- 需要订阅服务提供者
     *
     * @param consumerBootstrap 服务消费者配置
     * @return 需要
     */
    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        // Both conditions must hold: a non-empty direct URL, or subscribe set to false, keeps this
        // router from loading.
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        return StringUtils.isEmpty(consumerConfig.getDirectUrl()) && consumerConfig.isSubscribe();
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        // A non-empty list from an earlier router wins, so below this point providerInfos is
        // either null or empty.
        if (CommonUtils.isNotEmpty(providerInfos)) {
            return providerInfos;
        }
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        AddressHolder addressHolder = consumerBootstrap.getCluster().getAddressHolder();
        if (addressHolder != null) {
            if (EnterpriseZoneClientHolder.isZoneMode()) {
                // The zone context carries the uid-derived target zone and LDC switch that decide
                // which group is taken below.
                ZoneAddressContext zoneAddressContext = SimpleContextProcessor.createAddressContext(request,
                    consumerConfig);
                // Stored on the current internal context under this key, so the routing decision
                // stays attached to this invocation.
                RpcInternalContext.getContext().setAttachment("_elastic_context", zoneAddressContext);
                List<ProviderInfo> current = doAlipayConfigServerRoute(providerInfos, zoneAddressContext);
                // current may already be providerInfos itself, which must not be added twice
                if (providerInfos != null && current != providerInfos) {
                    if (current != null) {
                        providerInfos.addAll(current);
                    }
                } else {
                    providerInfos = current;
                }
            } else {
                List<ProviderInfo> current = addressHolder.getProviderInfos("_DEFAULT");
                // Example: "_DEFAULT" is empty, group A has two providers and group B has one, so
                // current becomes a new list of three.
                if (current == null || current.size() == 0) { // 默认分组没有地址时合并全部分组
                    current = combineAllProviders(addressHolder);
                }
                // An empty but non-null incoming list is filled in place, so the caller sees the
                // added providers; a null list is replaced by the group list itself.
                if (providerInfos != null) {
                    providerInfos.addAll(current);
                } else {
                    providerInfos = current;
                }
            }
        }
        // Recorded on every pass that gets this far, even when the holder is null or nothing was
        // found; the early return above skips it.
        recordRouterWay(RPC_REGISTRY_ROUTER);
        return providerInfos;
    }

    /**
     * Alipay configserver 模式 LDC路由
     *
     * @param providerInfos        上次路由结果
     * @param zoneAddressContext 地址信息
     * @return 路由结果
     */
    private List<ProviderInfo> doAlipayConfigServerRoute(List<ProviderInfo> providerInfos,
                                                         ZoneAddressContext zoneAddressContext) {
        // With the LDC switch on, only the target zone's group is returned, and the incoming list
        // is left for route to merge into.
        List<ProviderInfo> targetURLs = null;
        AddressHolder addressHolder = consumerBootstrap.getCluster().getAddressHolder();
        String targetZone = "";
        // 打开了Ldc开关时，按targetZone取地址
        if (zoneAddressContext.isLdcSwitch()) {
            if (StringUtils.isBlank(zoneAddressContext.getTargetZone())) {
                // A switched-on context without a target zone is treated as an error, and the
                // exception propagates out of route.
                throw new RuntimeException(AlipayLogCodes.getLog(
                    AlipayLogCodes.ERROR_LDC_TARGET_ZONE_EMPTY));
            }
            targetZone = zoneAddressContext.getTargetZone();
            targetURLs = addressHolder.getProviderInfos(targetZone);
            return targetURLs;
        } else {
            List<ProviderInfo> current = addressHolder.getProviderInfos("_DEFAULT");
            if (current == null || current.size() == 0) { // 默认分组没有地址时合并全部分组
                current = combineAllProviders(addressHolder);
            }
            // Here the incoming list itself is filled and returned, which is why route compares
            // identities before merging.
            if (providerInfos != null) {
                providerInfos.addAll(current);
            } else {
                providerInfos = current;
            }

            return providerInfos;
        }
    }

    /**
     * 合并全部地址
     *
     * @param addressHolder 地址管理类
     * @return 合并地址
     */
    private List<ProviderInfo> combineAllProviders(AddressHolder addressHolder) {
        // The groups' providers are appended in the holder's group iteration order into a fresh
        // list, so the result can be extended without touching any group's own list.
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        for (ProviderGroup providerGroup : addressHolder.getProviderGroups()) {
            result.addAll(providerGroup.getProviderInfos());
        }
        return result;
    }
}
