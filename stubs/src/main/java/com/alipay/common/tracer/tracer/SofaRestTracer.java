/* Stand-in for the tracer's REST tracer: per-thread REST call contexts and the REST digest it logs. */
package com.alipay.common.tracer.tracer;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.SofaRestLogContext;
import com.alipay.common.tracer.util.TraceIdGenerator;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client side: clientSend opens a child context of the current one (or a new trace) and
 * clientRecv logs the digest and goes back to the parent. Server side: setLogContext takes the
 * ids the request carried, requestReceive opens the server context and requestProcessed logs it.
 */
public class SofaRestTracer {

    private static final Log                      DIGEST  = LogFactory.getLog("REST-DIGEST");

    private final ThreadLocal<AbstractLogContext> parents = new ThreadLocal<AbstractLogContext>();

    public SofaRestLogContext clientSend() {
        AbstractLogContext parent = AbstractLogContext.get();
        SofaRestLogContext child = new SofaRestLogContext();
        if (parent == null) {
            child.setTraceId(TraceIdGenerator.generate());
            child.setRpcId("0");
        } else {
            child.setTraceId(parent.getTraceId());
            child.setRpcId(parent.nextChildRpcId());
        }
        parents.set(parent);
        AbstractLogContext.set(child);
        return child;
    }

    public void clientRecv(String resultCode) {
        AbstractLogContext context = AbstractLogContext.get();
        if (context instanceof SofaRestLogContext) {
            ((SofaRestLogContext) context).setResultCode(resultCode);
            digest("client", (SofaRestLogContext) context);
        }
        AbstractLogContext.set(parents.get());
        parents.remove();
    }

    /**
     * Takes sofaTraceId and sofaRpcId of the request as this thread's context; without them the
     * thread has no context and requestReceive starts a new trace.
     */
    public void setLogContext(Map<String, String> carrier) {
        if (carrier == null || carrier.get("sofaTraceId") == null) {
            AbstractLogContext.set(null);
            return;
        }
        SofaRestLogContext context = new SofaRestLogContext();
        context.setTraceId(carrier.get("sofaTraceId"));
        context.setRpcId(carrier.get("sofaRpcId") == null ? "0" : carrier.get("sofaRpcId"));
        AbstractLogContext.set(context);
    }

    public SofaRestLogContext requestReceive() {
        AbstractLogContext current = AbstractLogContext.get();
        if (current instanceof SofaRestLogContext) {
            return (SofaRestLogContext) current;
        }
        SofaRestLogContext context = new SofaRestLogContext();
        context.setTraceId(TraceIdGenerator.generate());
        context.setRpcId("0");
        AbstractLogContext.set(context);
        return context;
    }

    public void requestProcessed(String resultCode) {
        AbstractLogContext context = AbstractLogContext.get();
        if (context instanceof SofaRestLogContext) {
            ((SofaRestLogContext) context).setResultCode(resultCode);
            digest("server", (SofaRestLogContext) context);
        }
        AbstractLogContext.set(null);
    }

    private void digest(String side, SofaRestLogContext context) {
        DIGEST.info(side + "," + context.getTraceId() + "," + context.getRpcId() + ","
                    + context.getMethod() + "," + context.getUrl() + "," + context.getCurrentApp()
                    + "," + context.getFromAddress() + "," + context.getTargetAddress() + ","
                    + context.getRequestSize() + "," + context.getResponseSize() + ","
                    + context.getResultCode());
    }
}
