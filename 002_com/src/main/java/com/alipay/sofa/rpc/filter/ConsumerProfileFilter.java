/*
 * Wraps each consumer call in a Profiler entry and loads only when SofaTracerModule is enabled. If
 * the thread already has a profiling entry, the call is nested under it with enter and later
 * closed with release. Otherwise a fresh profile is started and reset afterwards, so the cleanup
 * always matches how profiling began.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.common.profile.diagnostic.Profiler;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.module.SofaTracerModule;

/**
 * 调用打点过滤器
 *
 */
@Extension(value = "consumerProfiler", order = -9000)
@AutoActive(consumerSide = true)
public class ConsumerProfileFilter extends Filter {

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        return SofaTracerModule.isEnable();
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        // 加入客户端的PE打点
        boolean isBizStartProfile = false;
        try {
            // If building the message throws, for example on a null args array, isBizStartProfile
            // is still false and the finally block resets the profiler.
            String enterMsg = LogCodes.getLiteLog("020010001",
                request.getTargetServiceUniqueName(), request.getMethodName(),
                request.getMethodArgs().length);
            // 避免sar中已经做了打点，此处就不再做了，防止双层打点
            isBizStartProfile = null != Profiler.getEntry();
            // A non-null entry means outer code already started profiling; starting again would
            // replace that profile instead of nesting inside it.
            if (isBizStartProfile) {
                // biz中进入业务逻辑处理，enter
                Profiler.enter(enterMsg);
            } else {
                // 本地调用走framework，第一次 start
                Profiler.start(enterMsg);
            }
            return invoker.invoke(request);
        } finally {
            // This runs even when invoke throws, so the thread's profiler state never leaks into
            // the next call.
            if (isBizStartProfile) {
                // 方法结束，则退出并释放
                Profiler.release();
            } else {
                // 包括start()中发生空指针的异常情况
                Profiler.reset();
            }
        }
    }
}
