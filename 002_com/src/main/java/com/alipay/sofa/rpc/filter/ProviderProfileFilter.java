/*
 * Profiles each provider-side call and loads only when SofaTracerModule is enabled. When a call
 * runs longer than a threshold, it writes a profile line through Tracers with the app name,
 * protocol, service, method, duration, remote host and profiler dump. The profiler is reset both
 * before start and after reporting, so each call begins and ends with clean thread state.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.common.profile.diagnostic.Profiler;
import com.alipay.sofa.rpc.common.SofaConfigs;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.module.SofaTracerModule;
import com.alipay.sofa.rpc.tracer.Tracers;

/**
 * 调用打点过滤器
 *
 */
@Extension(value = "providerProfiler", order = -9000)
@AutoActive(providerSide = true)
public class ProviderProfileFilter extends Filter {

    /**
     * 业务日志打点的阈值，超过时输出业务日志
     */
    private int              serverThreshold = SofaConfigs.getIntegerValue(
                                                 "rpc_profile_threshold_tr",
                                                 300);

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        return SofaTracerModule.isEnable();
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        // 加入服务端的PE打点
        String enterMsg = LogCodes.getLiteLog("020010002", request.getMethodName(),
            request.getMethodArgs().length);
        // Clears any leftover entry on this thread so that the profile covers only this call.
        Profiler.reset();
        Profiler.start(enterMsg);
        try {
            return invoker.invoke(request);
        } finally {
            // Closes the entry started above before its duration is read and compared.
            Profiler.release();
            if (Profiler.getDuration() > serverThreshold) {
                // The cast relies on the filter being active only on the provider side, where the
                // config is a ProviderConfig.
                ProviderConfig providerConfig = (ProviderConfig) invoker.getConfig();
                Tracers.profile(providerConfig.getAppName(),
                    (String) request.getRequestProp("protocol"), LogCodes.getLiteLog("020010003",
                        request.getTargetServiceUniqueName(), request.getMethodName(),
                        Profiler.getDuration(), RpcInternalContext.getContext()
                            .getRemoteHostName(), Profiler.dump()));
            }
            // Reset after the dump so that nothing carries over to the next request handled on
            // this thread.
            Profiler.reset();
        }
    }
}
