/*
 * Supplies what the TR invoke services share. createInvokeContext builds the per-call
 * InvokeContext whose serialize factory type SofaRpcSerialization later reads, and it attaches the
 * caller's trace context to a SofaRequest. tracerContextAfterSent then empties that context except
 * for the type. getInvocationStat keeps one statistics object per service and remote address in a
 * static map shared by every instance, and the record helpers tolerate a missing one. The
 * four-argument invoke passes null as the fourth argument to the five-argument overload that
 * subclasses provide.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.core.util.ReflectionUtil;
import com.alipay.sofa.rpc.fault.tolerance.invocation.InvocationStat;
import com.alipay.sofa.rpc.remoting.spi.ConnectionHolder;
import com.alipay.sofa.rpc.remoting.spi.InvokeService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.spi.RpcUrlUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the TR invoke services share: the connection holder, the invoke context a call carries
 * (serialization kind and code, trace data), the remoting address, the call statistics and the value a
 * call without an answer returns.
 */
public abstract class AbstractInvokeService implements InvokeService {

    /**
     * Static, so every invoke service in the process shares one stat per key; it is declared as a
     * Map but must stay a ConcurrentHashMap because getInvocationStat casts it to call
     * putIfAbsent.
     */
    private static final Map<String, InvocationStat> STATS = new ConcurrentHashMap<String, InvocationStat>();

    protected ConnectionHolder                       connectionHolder;

    public void setConnectionHolder(ConnectionHolder connectionHolder) {
        this.connectionHolder = connectionHolder;
    }

    @Override
    public SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                               int timeout) throws SofaRpcException {
        return invoke(request, metadata, rpcUrl, null, timeout);
    }

    /**
     * The invoke context of one call; the request carries the caller's trace data.
     */
    protected InvokeContext createInvokeContext(RequestBase request,
                                                SerializeFactoryType serializeType, RpcUrl rpcUrl) {
        InvokeContext invokeContext = new InvokeContext();
        // The code is stored under the key that SofaRpcSerialization.genericSerializeRequest
        // reads; a null serializeType leaves the key out, which makes the call non-generic there.
        if (serializeType != null) {
            invokeContext.put("SerializeFactoryType", serializeType.getCode());
        }
        if (request instanceof SofaRequest) {
            // a serialize type chosen for the call: sent as a TR protocol frame of that code
            byte serializeCode = ((SofaRequest) request).getSerializeType();
            // A zero code puts nothing, so only a nonzero code selects a TR protocol frame.
            if (serializeCode != 0) {
                invokeContext.put(InvokeContext.TR_SERIALIZE_PROTOCOL, serializeCode);
            }
            // The trace data travel as a request property, so they are serialized with the request
            // itself; with no current trace context the request is left unchanged.
            Map<String, String> traceContext = TracerFactory.getRpcTracer().currentRpcContext();
            if (traceContext != null) {
                ((SofaRequest) request).addRequestProp("rpc_trace_context", traceContext);
            }
        }
        return invokeContext;
    }

    protected void tracerContextAfterSent(InvokeContext invokeContext) {
        if (invokeContext != null) {
            Object serializeType = invokeContext.get("SerializeFactoryType");
            // Every entry is dropped after sending except the serialize factory type, which is put
            // back so the response is still read with the same generic or normal factory as the
            // request.
            invokeContext.clear();
            if (serializeType != null) {
                invokeContext.put("SerializeFactoryType", serializeType);
            }
        }
    }

    protected String convertToRemotingUrl(RpcUrl rpcUrl) {
        return RpcUrlUtil.formatTargetURL(rpcUrl.getOriginUrl());
    }

    /**
     * What a call returns when it waits for no answer: null, or zero or false for a primitive.
     */
    protected Object getDefaultReturn(ServiceMetadata metadata, String methodName) {
        Class<?> ifClazz = metadata.getIfClazz();
        if (ifClazz != null) {
            // The first public method found with that name wins, overloads included; with no
            // interface class or no match the result is null.
            for (Method method : ifClazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    return ReflectionUtil.defaultReturn(method);
                }
            }
        }
        return null;
    }

    protected InvocationStat getInvocationStat(ServiceMetadata metadata, RpcUrl rpcUrl) {
        // For example, unique name com.example.Echo:1.0 and remoting URL U give the key
        // com.example.Echo:1.0@U.
        String key = metadata.getUniqueName() + "@" + convertToRemotingUrl(rpcUrl);
        InvocationStat stat = STATS.get(key);
        if (stat == null) {
            stat = new InvocationStat(key);
            // putIfAbsent settles a race between threads creating the same key: the loser discards
            // its new stat and uses the stored one, so each key keeps a single stat.
            InvocationStat old = ((ConcurrentHashMap<String, InvocationStat>) STATS).putIfAbsent(
                key, stat);
            stat = old != null ? old : stat;
        }
        return stat;
    }

    protected void recordCallIfStatPresent(InvocationStat invocationStat) {
        // These helpers accept null, so callers need not check whether statistics exist.
        if (invocationStat != null) {
            invocationStat.recordCall();
        }
    }

    protected void recordExceptionIfStatPresent(InvocationStat invocationStat, Throwable t) {
        if (invocationStat != null) {
            invocationStat.recordException(t);
        }
    }
}
