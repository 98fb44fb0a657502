/*
 * Provider-side filter that runs each call through the circuit breaker for its service or method.
 * Calls pass straight through when the app's switch is off, tracing data is missing, or no rule
 * matches. Otherwise it asks CircuitBreakerCommand.startCommand, throws when the circuit is open
 * and the rule has a REJECT action, invokes the provider, and reports SUCCESS or ERROR through
 * endCommand. The lookup key is built from the span's service and method tags plus a protocol
 * suffix.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.drm.AppGovernanceDrmResource;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.ActionType;
import com.alipay.sofa.rpc.servcegovern.exception.ServiceGovExceptionCode;
import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.utils.ServiceGovLogUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

@Extension(value = "circuitbreaker", order = -4000)
@AutoActive(providerSide = true)
public class CircuitBreakerFilter extends Filter {

    private static final String DEFAULT_EXCEPTION_MSG = "reject by circuit-breaker rules. ";
    private static final String EXCEPTION_MSG_KEY     = "exceptionMsg";
    /**
     * Set by needToLoad from the invoker config and read by invoke to fetch the app's switch.
     */
    private String              appName;

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        this.appName = invoker.getConfig().getAppName();
        // current not support appName is blank
        if (StringUtils.isBlank(appName)) {
            // A blank app name keeps the filter from loading.
            return false;
        }
        // The return value is unused; the call only obtains the app's resource before the filter
        // handles requests.
        AppGovernanceDrmResource.getInstance(appName);
        return true;
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest sofaRequest)
                                                                             throws SofaRpcException {
        // check config switch
        boolean circuitBreakerSwitch = GovernanceDrmConfig.getInstance(appName)
            .isCircuitBreakerSwitch();
        // The switch is read on every call, not cached in the filter.
        if (!circuitBreakerSwitch) {
            return invoker.invoke(sofaRequest);
        }

        // get serviceKey, methodName, traceId, metricKey
        SofaTracerSpan tracerSpan = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        // Without a current span, its context, its tags, a trace id or a "service" tag there is no
        // key to look up, so the call bypasses the breaker.
        if (tracerSpan == null) {
            return invoker.invoke(sofaRequest);
        }
        Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
        SofaTracerSpanContext sofaTracerSpanContext = tracerSpan.getSofaTracerSpanContext();
        if (sofaTracerSpanContext == null || isMapEmpty(tagsWithStr)) {
            return invoker.invoke(sofaRequest);
        }
        String traceId = sofaTracerSpanContext.getTraceId();
        String serviceInfo = tagsWithStr.get("service");
        if (Strings.isNullOrEmpty(traceId) || Strings.isNullOrEmpty(serviceInfo)) {
            return invoker.invoke(sofaRequest);
        }
        Object protocol = sofaRequest.getRequestProp("protocol");
        String protocolStr;
        // The protocol match ignores case; any other value, or no protocol property, gets the
        // "@DEFAULT" suffix.
        if (protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
            protocolStr = "@rest";
        } else {
            protocolStr = "@DEFAULT";
        }
        // serviceKey is serviceInfo with the protocol suffix
        String serviceKey = serviceInfo + protocolStr;
        String methodName = tagsWithStr.get("method");

        String metricKey = serviceKey + "." + methodName;
        CircuitBreakerCommand circuitBreakerCommand = CircuitBreakerCommand.getInstance();
        CircuitBreakerContext circuitBreakerContext = circuitBreakerCommand
            .getCircuitBreakerContext(metricKey);
        // if with method rule not found, search with service rule
        if (circuitBreakerContext == null) {
            // A method-level rule wins, and the service-level rule is used only when none exists.
            // metricKey is switched so that startCommand and endCommand use the same key.
            metricKey = serviceKey;
            circuitBreakerContext = circuitBreakerCommand
                .getCircuitBreakerContext(metricKey);
        }
        // if service rule not found either, return
        if (circuitBreakerContext == null) {
            return invoker.invoke(sofaRequest);
        }

        // Null means the call may proceed; OPEN means it was rejected.
        CircuitBreakerStatusEnum status = circuitBreakerCommand.startCommand(traceId, metricKey,
            circuitBreakerContext);
        if (CircuitBreakerStatusEnum.OPEN == status) {
            // log
            CircuitBreakerRule circuitBreakerRule = circuitBreakerContext.getCircuitBreakerRule();
            List<KVPair> logContext = Lists.newLinkedList();
            logContext.add(new KVPair("traceId", traceId));
            logContext.add(new KVPair("metricKey", metricKey));
            logContext.add(new KVPair("config", circuitBreakerRule.getConfig().toString()));
            logContext.add(new KVPair("circuitBreakerStatus", CircuitBreakerStatusEnum.OPEN.name()));
            ServiceGovLogUtils.logCircuitbreakerEvent(logContext,
                circuitBreakerRule.getLogConfig());
            // get action type
            List<Action> actions = circuitBreakerRule.getActions();
            // Without a REJECT action an open circuit only logs, and the call goes on to the
            // provider below. startCommand recorded no timeout entry for it, so endCommand records
            // nothing unless the same trace id is already tracked.
            if (actions != null && !actions.isEmpty()) {
                for (Action action : actions) {
                    ActionType actionType = ActionType.valueOfCode(action.getType());
                    if (actionType == ActionType.REJECT) {
                        String exceptionMsg = DEFAULT_EXCEPTION_MSG;
                        String customExceptionMsg = action.getExtensionValue(EXCEPTION_MSG_KEY);
                        if (StringUtils.isNotBlank(customExceptionMsg)) {
                            // The first REJECT action found throws; the text from its
                            // "exceptionMsg" extension is appended to the default message, not
                            // substituted for it.
                            exceptionMsg += customExceptionMsg;
                        }
                        throw new SofaRpcException(ServiceGovExceptionCode.CircuitBreakerCode, exceptionMsg);
                    }
                }
            }
        }

        SofaResponse sofaResponse;
        try {
            sofaResponse = invoker.invoke(sofaRequest);
            // check error
            if (isSofaResponseError(sofaResponse)) {
                circuitBreakerCommand.endCommand(traceId, metricKey, MetricEnum.ERROR,
                    circuitBreakerContext);
            } else {
                circuitBreakerCommand.endCommand(traceId, metricKey, MetricEnum.SUCCESS,
                    circuitBreakerContext);
            }
            return sofaResponse;
        } catch (SofaRpcException sofaRpcException) {
            // ERROR is reported first in both catches. The original SofaRpcException is rethrown
            // unchanged, and other exceptions are wrapped with the circuit-breaker code.
            circuitBreakerCommand.endCommand(traceId, metricKey,
                MetricEnum.ERROR, circuitBreakerContext);
            throw sofaRpcException;
        } catch (Exception e) {
            circuitBreakerCommand.endCommand(traceId, metricKey,
                MetricEnum.ERROR, circuitBreakerContext);
            throw new SofaRpcException(ServiceGovExceptionCode.CircuitBreakerCode,
                "SofaRpcServerCircuitBreakerException", e);
        }
    }

    private boolean isMapEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    private boolean isSofaResponseError(SofaResponse sofaResponse) {
        return sofaResponse != null &&
                (sofaResponse.isError() || sofaResponse.getAppResponse() instanceof Throwable);
    }
}
