/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.tracer;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.common.tracer.util.TraceIdGenerator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client side: clientStart opens a child context of the current one (or a new trace), clientSend
 * sends it (opening one when the call has none), clientRecv logs the digest and goes back to the
 * parent. Server side: setLogContext takes the trace data of the request, serverRecv opens the
 * server context and serverReturn logs it.
 */
public class RpcTracer {

    private static final Log                  DIGEST  = LogFactory.getLog("RPC-DIGEST");
    private static final Log                  PROFILE = LogFactory.getLog("RPC-PROFILE");
    private static final Log                  ERROR   = LogFactory.getLog("RPC-ERROR");

    private final ThreadLocal<AbstractLogContext> parents = new ThreadLocal<AbstractLogContext>();

    private final ThreadLocal<RpcLogContext>      started = new ThreadLocal<RpcLogContext>();

    public AbstractLogContext getLogContext() {
        return AbstractLogContext.get();
    }

    /** Sends the call's client context: the one clientStart opened for it, else a new one. */
    public void clientSend() {
        if (started.get() == null || AbstractLogContext.get() != started.get()) {
            clientStart();
        }
        started.remove();
    }

    /** Opens the client context of a call before it is sent; address picking and the protocol tag it. */
    public RpcLogContext clientStart() {
        AbstractLogContext parent = AbstractLogContext.get();
        RpcLogContext child = new RpcLogContext();
        if (parent == null) {
            child.setTraceId(TraceIdGenerator.generate());
            child.setRpcId("0");
        } else {
            child.setTraceId(parent.getTraceId());
            child.setRpcId(parent.nextChildRpcId());
            if (parent instanceof RpcLogContext) {
                child.setCurrentApp(((RpcLogContext) parent).getCurrentApp());
            }
        }
        parents.set(parent);
        AbstractLogContext.set(child);
        started.set(child);
        return child;
    }

    public void clientRecv(String resultCode) {
        AbstractLogContext context = AbstractLogContext.get();
        if (context instanceof RpcLogContext) {
            ((RpcLogContext) context).setResultCode(resultCode);
            digest("client", (RpcLogContext) context);
        }
        AbstractLogContext.set(parents.get());
        parents.remove();
    }

    /**
     * Takes the trace data a request carried (a map with "id", "seq" and "app", as
     * currentRpcContext gives it) as this thread's context; returns it, or null when there is none.
     */
    public RpcLogContext setLogContext(Object carrier) {
        if (!(carrier instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) carrier;
        Object traceId = map.get("id");
        if (traceId == null) {
            return null;
        }
        RpcLogContext context = new RpcLogContext();
        context.setTraceId(String.valueOf(traceId));
        Object rpcId = map.get("seq");
        context.setRpcId(rpcId == null ? "0" : String.valueOf(rpcId));
        Object callerApp = map.get("app");
        if (callerApp != null) {
            context.setCallerApp(String.valueOf(callerApp));
        }
        AbstractLogContext.set(context);
        return context;
    }

    /** The trace data to send with a call: trace id, rpc id and the calling app; null without a context. */
    public Map<String, String> currentRpcContext() {
        AbstractLogContext context = AbstractLogContext.get();
        if (context == null) {
            return null;
        }
        Map<String, String> carrier = new HashMap<String, String>();
        carrier.put("id", context.getTraceId());
        carrier.put("seq", context.getRpcId());
        if (context instanceof RpcLogContext && ((RpcLogContext) context).getCurrentApp() != null) {
            carrier.put("app", ((RpcLogContext) context).getCurrentApp());
        }
        return carrier;
    }

    public RpcLogContext serverRecv(String serviceName, String methodName) {
        AbstractLogContext current = AbstractLogContext.get();
        RpcLogContext context;
        if (current instanceof RpcLogContext) {
            context = (RpcLogContext) current;
        } else {
            context = new RpcLogContext();
            context.setTraceId(TraceIdGenerator.generate());
            context.setRpcId("0");
            AbstractLogContext.set(context);
        }
        context.setServiceName(serviceName);
        context.setMethodName(methodName);
        return context;
    }

    public void serverReturn(String resultCode) {
        AbstractLogContext context = AbstractLogContext.get();
        if (context instanceof RpcLogContext) {
            ((RpcLogContext) context).setResultCode(resultCode);
            digest("server", (RpcLogContext) context);
        }
        AbstractLogContext.set(null);
    }

    public void profile(String protocol, String message) {
        PROFILE.info(protocol + " " + message);
    }

    public void reportServerError(Object args, Throwable t, RpcErrorType type, String appName) {
        ERROR.error("server " + type + " app=" + appName, t);
    }

    public void reportClientError(Object args, Throwable t, RpcErrorType type, String appName) {
        ERROR.error("client " + type + " app=" + appName, t);
    }

    private void digest(String side, RpcLogContext context) {
        DIGEST.info(side + "," + context.getTraceId() + "," + context.getRpcId() + ","
                    + context.getServiceName() + "," + context.getMethodName() + ","
                    + context.getCurrentApp() + "," + context.getResultCode());
    }
}
