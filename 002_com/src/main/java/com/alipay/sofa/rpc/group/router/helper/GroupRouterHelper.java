/*
 * Reads and writes the "group" routing tag. On the provider side, the group taken from the
 * environment at start-up goes into the provider config as a parameter under the same key that
 * GroupRouter later reads from each ProviderInfo. On the consumer side, the group travels as
 * baggage on the current tracer span. One method reads it and another writes it, and both do
 * nothing useful when no span is current.
 */
package com.alipay.sofa.rpc.group.router.helper;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.group.router.constant.Constants;
import com.alipay.sofa.rpc.group.router.holder.GroupHolder;

/**
 * GroupRouterHelper
 *
 */
public class GroupRouterHelper {
    /**
     * 注入当前提供者群组
     *
     * @param providerConfig
     */
    public static void injectProviderParameter(ProviderConfig providerConfig) {
        // A blank or absent environment value leaves the config untouched, so such providers carry
        // no group.
        if (StringUtils.isNotBlank(GroupHolder.DEV_GROUP)) {
            providerConfig.setParameter(Constants.DEV_GROUP_REGISTER_PROPERTY, GroupHolder.DEV_GROUP);
        }
    }

    /**
     * 获取流量上下文{@link Baggage}里设置的群组
     * <p>
     * 默认不同中间件会自动透传RPC或HTTP协议中的预留字段
     *
     * @return currentRequestGroup
     */
    public static String getCurrentRequestDevGroup() {
        return getBaggageFromTracer(Constants.GROUP_TRACER_KEY);
    }

    /**
     * 从中间件的流量染色数据中间件获取信息
     *
     * @param baggageName
     * @return baggageValue
     */
    private static String getBaggageFromTracer(String baggageName) {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan currentSpan = sofaTraceContext.getCurrentSpan();
        if (currentSpan != null) {
            String group = currentSpan.getBaggageItem(baggageName);
            // Blank baggage is reported as null, so callers see a single "no group" value.
            if (StringUtils.isNotBlank(group)) {
                return group;
            }
        }
        return null;
    }

    /**
     * add Tracer Info
     * <p>
     * 在执行请求前添加流量染色的注入
     *
     * @param key
     * @param value
     */
    public static void addTracerBaggage(String key, String value) {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan currentSpan = sofaTraceContext.getCurrentSpan();
        if (currentSpan != null) {
            currentSpan.setBaggageItem(key, value);
        }
    }
}
