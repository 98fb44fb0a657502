/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.tracer;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calls that a reference makes to a service of another application in the same JVM: each
 * invokeStart pushes a child context, invokeReturn logs it and goes back to its parent;
 * popRpc2JvmLogContext goes back on the calling thread when the call returns on another.
 */
public class Rpc2JvmTracer {

    private static final Log                        DIGEST = LogFactory.getLog("RPC2JVM-DIGEST");

    private static final ThreadLocal<Deque<AbstractLogContext>> stack = new ThreadLocal<Deque<AbstractLogContext>>();

    public void invokeStart(String currentApp, String serviceName, String methodName,
                            String targetApp) {
        Deque<AbstractLogContext> deque = stack.get();
        if (deque == null) {
            deque = new ArrayDeque<AbstractLogContext>();
            stack.set(deque);
        }
        AbstractLogContext parent = AbstractLogContext.get();
        RpcLogContext child = new RpcLogContext();
        child.setTraceId(parent == null ? com.alipay.common.tracer.util.TraceIdGenerator.generate()
            : parent.getTraceId());
        child.setRpcId(parent == null ? "0" : parent.nextChildRpcId());
        child.setCurrentApp(currentApp);
        child.setServiceName(serviceName);
        child.setMethodName(methodName);
        child.setCallerApp(targetApp);
        deque.push(parent == null ? new RpcLogContext() : parent);
        AbstractLogContext.set(child);
    }

    public void invokeReturn() {
        AbstractLogContext context = AbstractLogContext.get();
        if (context instanceof RpcLogContext) {
            RpcLogContext rpc = (RpcLogContext) context;
            DIGEST.info(rpc.getTraceId() + "," + rpc.getRpcId() + "," + rpc.getServiceName()
                        + "," + rpc.getMethodName() + "," + rpc.getCurrentApp());
        }
        popRpc2JvmLogContext();
    }

    public static AbstractLogContext popRpc2JvmLogContext() {
        Deque<AbstractLogContext> deque = stack.get();
        AbstractLogContext parent = deque == null || deque.isEmpty() ? null : deque.pop();
        AbstractLogContext.set(parent);
        return parent;
    }
}
