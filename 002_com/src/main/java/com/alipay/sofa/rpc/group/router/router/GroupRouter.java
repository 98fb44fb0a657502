/*
 * Consumer-side router that narrows the provider list by group. Before routing, it tags the
 * current span with this process's group if the request carries none. It then reads the request's
 * group back from the span, so when a span is current a tagged consumer routes to its own group.
 * Providers whose registered group matches the request group win; failing that, providers of the
 * default group from the environment; failing both, the full list.
 */
package com.alipay.sofa.rpc.group.router.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.group.router.constant.Constants;
import com.alipay.sofa.rpc.group.router.helper.GroupRouterHelper;
import com.alipay.sofa.rpc.group.router.holder.GroupHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * group router
 *
 */
@Extension(value = "group", override = true, order = -16000)
@AutoActive(consumerSide = true)
public class GroupRouter extends Router {

    /**
     * 第一步检查配置: 决定是否启用此插件
     * 1. 开启注册中心后启用此插件
     * 2. 开启DirectUrl后不启用此插件
     *
     * @param consumerBootstrap 服务消费者引导类
     * @return needToLoad
     */
    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig<?> consumerConfig = consumerBootstrap.getConsumerConfig();
        // Loaded only when providers come from a registry subscription and no direct URL is set; a
        // direct URL bypasses the registry list this router filters.
        boolean empty = StringUtils.isEmpty(consumerConfig.getDirectUrl());
        boolean subscribe = consumerConfig.isSubscribe();
        return empty && subscribe;
    }

    /**
     * 第二步检查路由需求: 注册中心是否获取到服务的provider列表
     * 进一步检测是否有相应需求进行路由, 避免无用的计算
     *
     * @param request       请求
     * @param providerInfos 提供者列表信息
     * @return routeProviderInfos
     */
    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {

        /* 在tracer中设置当前请求环境变量中的信息 */
        tryDyeTracer();

        // Runs after tagging, so the span is tagged even when there are no providers to filter.
        if (CommonUtils.isEmpty(providerInfos)) {
            return providerInfos;
        }

        //从流量上下文中得到当前请求的群组
        String currentRequestGroup = GroupRouterHelper.getCurrentRequestDevGroup();
        String defaultGroup = GroupHolder.DEFAULT_GROUP;

        //如果当前请求未带群组且未设置默认群组, 请求默认正常转发
        if (StringUtils.isBlank(currentRequestGroup) && StringUtils.isBlank(defaultGroup)) {
            return providerInfos;
        }

        List<ProviderInfo> currentRequestGroupProviders = new ArrayList<>();
        List<ProviderInfo> defaultGroupProviders = new ArrayList<>();
        for (ProviderInfo providerInfo : providerInfos) {
            String group = providerInfo.getAttr(Constants.DEV_GROUP_REGISTER_PROPERTY);
            if (StringUtils.isNotBlank(group)) {
                // Matches ignore case, and a null request or default group matches nothing.
                // Example: request group "blue", default "base", providers A="BLUE", B="base", C
                // untagged: A is returned; with no A, B; with neither, all three.
                if (group.equalsIgnoreCase(currentRequestGroup)) {
                    currentRequestGroupProviders.add(providerInfo);
                }
                if (group.equalsIgnoreCase(defaultGroup)) {
                    defaultGroupProviders.add(providerInfo);
                }
            }
        }

        //优先从currentRequestGroupProviders里调用
        if (currentRequestGroupProviders.size() > 0) {
            return currentRequestGroupProviders;
        }

        //如果当前的group没有匹配到server，则匹配默认群组的
        if (defaultGroupProviders.size() > 0) {
            return defaultGroupProviders;
        }

        // Returning the full list here means a non-empty input never comes out empty.
        return providerInfos;
    }

    /**
     * 染色
     */
    private void tryDyeTracer() {
        String currentRequestGroup = GroupRouterHelper.getCurrentRequestDevGroup();
        String group = GroupHolder.DEV_GROUP;
        //如果现在的请求已经带有流量染色, group, 则不在二次注入本地环境信息
        if (StringUtils.isNotBlank(currentRequestGroup)) {
            return;
        }

        if (StringUtils.isNotBlank(group)) {
            //设置环境变量的流量染色
            GroupRouterHelper.addTracerBaggage(Constants.GROUP_TRACER_KEY, group);
        }
    }

}
