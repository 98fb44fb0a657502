/* Stand-in for the RPC core's tracer hooks: a client span around each reference call and a server span around
 * each service call, kept on the tracer's thread stack; the caller's app and baggage go with the request. A
 * finished client span is written to the "rpc-client-digest" log by the span encoder that the system property
 * "sofa.rpc.tracer.client.encoder" names (002's digest encoder unless set). Slow calls reported by the profile
 * filters go to the "rpc-profile" log. */
package com.alipay.sofa.rpc.tracer;

import com.alipay.common.tracer.core.appender.encoder.SpanEncoder;
import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.util.Map;
import java.util.UUID;

public class Tracers {

    /** request properties that carry the trace to the provider */
    public static final String            CALLER_APP  = "rpc.caller.app";

    public static final String            TRACE_ID    = "rpc.trace.id";

    public static final String            BAGGAGE     = "rpc.trace.baggage.";

    private static final org.slf4j.Logger PROFILE_LOG = org.slf4j.LoggerFactory.getLogger("rpc-profile");

    private static final org.slf4j.Logger DIGEST_LOG  = org.slf4j.LoggerFactory.getLogger("rpc-client-digest");

    private static volatile SpanEncoder<SofaTracerSpan> clientEncoder;

    @SuppressWarnings("unchecked")
    private static SpanEncoder<SofaTracerSpan> clientEncoder() throws Exception {
        if (clientEncoder == null) {
            String name = System.getProperty("sofa.rpc.tracer.client.encoder",
                "com.alipay.sofa.rpc.tracer.log.digest.RpcClientDigestSpanEncoder");
            clientEncoder = (SpanEncoder<SofaTracerSpan>) Class.forName(name).getDeclaredConstructor().newInstance();
        }
        return clientEncoder;
    }

    private static SofaTracerSpan newSpan(String operation, String traceId, SofaRequest request) {
        SofaTracerSpan span = new SofaTracerSpan(operation, new SofaTracerSpanContext(traceId, UUID.randomUUID()
            .toString().substring(0, 8)));
        span.setTag("service", request.getTargetServiceUniqueName());
        span.setTag("method", request.getMethodName());
        span.setTag("protocol", "bolt");
        span.setTag("current.thread.name", Thread.currentThread().getName());
        return span;
    }

    /** opens the client span of a reference call and puts the caller's app, trace id and baggage on the request */
    public static SofaTracerSpan startRpc(SofaRequest request, String localApp) {
        SofaTracerSpan parent = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        String traceId = parent != null ? parent.getSofaTracerSpanContext().getTraceId() : UUID.randomUUID()
            .toString().replace("-", "");
        SofaTracerSpan span = newSpan("rpc-client", traceId, request);
        span.setTag("local.app", localApp);
        span.setTag("invoke.type", request.getInvokeType());
        if (parent != null) {
            for (Map.Entry<String, String> e : parent.getSofaTracerSpanContext().getBizBaggage().entrySet()) {
                span.setBaggageItem(e.getKey(), e.getValue());
            }
        }
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        if (localApp != null) {
            request.addRequestProp(CALLER_APP, localApp);
        }
        request.addRequestProp(TRACE_ID, traceId);
        return span;
    }

    /** sends the span's baggage with the request; called after the filters had their turn */
    public static void beforeSend(SofaRequest request) {
        SofaTracerSpan span = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        if (span != null) {
            for (Map.Entry<String, String> e : span.getSofaTracerSpanContext().getBizBaggage().entrySet()) {
                request.addRequestProp(BAGGAGE + e.getKey(), e.getValue());
            }
        }
    }

    public static void endRpc(SofaResponse response, Throwable error) {
        SofaTracerSpan span = finish(response, error);
        if (span != null && DIGEST_LOG.isInfoEnabled()) {
            try {
                DIGEST_LOG.info(clientEncoder().encode(span).trim());
            } catch (Exception e) {
                DIGEST_LOG.warn("encode client span failed", e);
            }
        }
    }

    private static SofaTracerSpan finish(SofaResponse response, Throwable error) {
        SofaTracerSpan span = SofaTraceContextHolder.getSofaTraceContext().pop();
        if (span != null) {
            span.setTag("result.code", error != null || response == null || response.isError() ? "01" : "00");
            span.finish();
        }
        return span;
    }

    /** opens the server span of a service call from what the caller sent */
    public static SofaTracerSpan serverReceived(SofaRequest request, String remoteIp, String localApp) {
        Object traceId = request.getRequestProp(TRACE_ID);
        SofaTracerSpan span = newSpan("rpc-server", traceId != null ? traceId.toString() : UUID.randomUUID()
            .toString().replace("-", ""), request);
        span.setTag("remote.ip", remoteIp);
        span.setTag("remote.app", (String) request.getRequestProp(CALLER_APP));
        span.setTag("local.app", localApp);
        if (request.getRequestProps() != null) {
            for (Map.Entry<String, Object> e : request.getRequestProps().entrySet()) {
                if (e.getKey().startsWith(BAGGAGE) && e.getValue() != null) {
                    span.setBaggageItem(e.getKey().substring(BAGGAGE.length()), e.getValue().toString());
                }
            }
        }
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        return span;
    }

    public static void serverSend(SofaResponse response) {
        finish(response, null);
    }

    public static void profile(String appName, String protocol, String message) {
        PROFILE_LOG.warn("[{}][{}]{}", appName, protocol, message);
    }
}
