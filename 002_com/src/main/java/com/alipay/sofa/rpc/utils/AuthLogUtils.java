/*
 * Logs a request that authorization rejected. It fills the model with the consumer app and IP from
 * the current tracer span's tags and the provider IP from the RPC context's local address, then
 * writes the model as JSON. OBSERVER mode logs at warn level and every other mode at error level.
 * Any exception thrown while gathering or logging, such as when there is no current span, is
 * caught and logged instead of reaching the caller.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.remoting.util.StringUtils;
import com.alipay.sofa.rpc.common.utils.NetUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.model.provider.AuthLogModel;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * 日志打印
 *
 */
public class AuthLogUtils {

    /**
     * 日志
     */
    private final static Logger LOGGER    = LoggerFactory
                                              .getLogger(AuthLogUtils.class);
    /**
     * Prefix for both log levels, so warn and error entries can be found with the same text.
     */
    private static final String ERROR_MSG = "The request is intercepted by the authentication, AuthLogModel: ";
    /**
     * json序列化
     */
    private final Gson          gson      = new Gson();

    /**
     * 记录请求上下文
     */
    public void logForAuth(AuthLogModel authLogModel) {
        try {
            RpcInternalContext context = RpcInternalContext.getContext();
            InetSocketAddress address = context.getLocalAddress();
            SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
            SofaTracerSpan tracerSpan = (SofaTracerSpan) sofaTraceContext.getCurrentSpan();
            Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
            // The remote.app and remote.ip tags are read as the tracer left them; a tag it did not
            // set leaves that model field null.
            authLogModel.setConsumerApp(tagsWithStr.get("remote.app"))
                    .setConsumerIp(tagsWithStr.get("remote.ip"))
                    .setProviderIp(NetUtils.toIpString(address));

            // StringUtils.equals accepts a null mode, which falls through to the error branch.
            if (StringUtils.equals("OBSERVER", authLogModel.getMode())) {
                LOGGER.warn(ERROR_MSG + this.gson.toJson(authLogModel));
            } else {
                LOGGER.error(ERROR_MSG + this.gson.toJson(authLogModel));
            }
        } catch (Exception e) {
            LOGGER.error("logRequestContext exception", e);
        }
    }
}
