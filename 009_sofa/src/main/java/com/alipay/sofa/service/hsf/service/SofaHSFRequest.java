/*
 * Adapts a SOFA RPC request into an HSF request that carries request properties, target app,
 * method signature and a block of cross-system context headers. create(request, metadata) first
 * copies the plain fields, then sets the reliable-callback flag for async methods and the reliable
 * group id, and then builds outgoing UniformContextHeaders from the thread-bound context and the
 * current tracer log context. Along the way a traceId plus rpcId pair becomes one
 * underscore-joined invoke id. setCompatibleInvokeId can overwrite that id later from the RPC
 * tracer. It needs the headers to be set first, which create(request, metadata) does and
 * create(request) does not.
 */
package com.alipay.sofa.service.hsf.service;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.service.hsf.service.ctx.Caller;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.CtxUtils;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Splitter;
import com.taobao.hsf.domain.HSFRequest;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SofaHSFRequest extends HSFRequest {

    private static final long    serialVersionUID   = 7329530374415722876L;
    /**
     * Transient, so it is not serialized and is null on a deserialized copy.
     */
    private transient Method     method;
    private boolean              reAck              = false;
    /**
     * Defaults to empty rather than null; create(request, metadata) replaces it only when the
     * metadata is a SofaServiceMetadata.
     */
    private String               groupId            = "";

    /**
     * Transient like method, and create(request) does not fill it.
     */
    private transient String     targetURL;
    private UniformContextHeaders uniformContextHeaders;
    private Map<String, Object>  requestProps       = new HashMap<String, Object>();

    private String               targetAppName;

    /**
     * Returns null both for a missing key and when the map itself is null.
     */
    public Object getRequestProp(String key) {
        if (requestProps != null) {
            return requestProps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Overwrites any value already stored under the same key, and does nothing if the map is null.
     */
    public void setRequestProps(String key, Object value) {
        if (requestProps != null) {
            requestProps.put(key, value);
        }

    }

    /**
     * Hands out the live map, so callers' changes show up in this request.
     */
    public Map<String, Object> getRequestProps() {
        return requestProps;
    }

    public UniformContextHeaders getUniformContextHeaders() {
        return uniformContextHeaders;
    }

    public void setUniformContextHeaders(UniformContextHeaders uniformContextHeaders) {
        this.uniformContextHeaders = uniformContextHeaders;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }

    public boolean isReAck() {
        return reAck;
    }

    public void setReAck(boolean reAck) {
        this.reAck = reAck;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTargetAppName() {
        return targetAppName;
    }

    public void setTargetAppName(String targetAppName) {
        this.targetAppName = targetAppName;
    }

    /**
     * Copies the source properties entry by entry into this request's own map, so adding or
     * removing keys on the source map afterwards does not affect this request.
     */
    public static SofaHSFRequest create(SofaRequest request) {
        SofaHSFRequest hsfRequest = new SofaHSFRequest();
        Map<String, Object> props = request.getRequestProps();
        if (props != null) {
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                hsfRequest.setRequestProps(entry.getKey(), entry.getValue());
            }
        }

        //make simple:will not pass targetURL
        hsfRequest.setTargetAppName(request.getTargetAppName());
        hsfRequest.setMethodArgs(request.getMethodArgs());
        hsfRequest.setMethodArgSigs(request.getMethodArgSigs());
        hsfRequest.setMethodName(request.getMethodName());
        hsfRequest.setTargetServiceUniqueName(request.getTargetServiceUniqueName());

        return hsfRequest;
    }

    /**
     * metadata must be non-null; it is dereferenced before anything else.
     */
    public static SofaHSFRequest create(SofaRequest request, ServiceMetadata metadata) {
        SofaHSFRequest hsfRequest = SofaHSFRequest.create(request);
        // The reliable-callback flag is set only when the method is async and its special settings
        // are the Alipay subtype; otherwise it keeps its default.
        if (metadata.isAsyncMethod(request.getMethodName())) {
            AsyncMethodSpecial aMethod = metadata
                .getAsyncMethodSpecial(request.getMethodName());
            if (aMethod instanceof AlipayAsyncMethodSpecial) {
                hsfRequest
                    .setNeedReliableCallback(((AlipayAsyncMethodSpecial) aMethod)
                        .isReliableCallback());
            }
        }

        if (metadata instanceof SofaServiceMetadata) {
            hsfRequest.setGroupId(((SofaServiceMetadata) metadata).getReliableGroupId());
        }

        // context 处理情况
        SofaHSFRequest.handleUniformHeaderContextOnClientSend(hsfRequest, metadata, "default");

        return hsfRequest;
    }

    /**
     * Builds headers through checkExit with the fixed protocol "default", no invoke type, and this
     * app's name as the caller app. If the log context yields a trace id, the invoke id is
     * replaced with the trace-based one. For trace "abc" and an rpcId whose parts are 0 and 1, the
     * id becomes "abc_0_1", and the caller app is then taken from the RPC log context.
     */
    private static void handleUniformHeaderContextOnClientSend(SofaHSFRequest request,
                                                               ServiceMetadata metadata,
                                                               String rpcProtocol) {
        String uniqueName = metadata.getUniqueName();

        String ipGroup = null;
        if (metadata instanceof SofaServiceMetadata) {
            ipGroup = ((SofaServiceMetadata) metadata).getIpGroup();
        }

        String selfAppName = metadata.getAppName();

        UniformContextHeaders headers = ContextLifeManager.checkExit(uniqueName, ipGroup,
            rpcProtocol, null, selfAppName);

        AbstractLogContext logContext = AbstractLogContext.get();

        String compatibleInvokeId = CtxUtils.createCompatibleInvokeId(logContext.getTraceId(),logContext.getRpcId());
        // A null result means the trace id was null or empty, so the id from checkExit is kept.
        if(compatibleInvokeId!=null){
            headers.setInvokeId(compatibleInvokeId);
            Caller caller = headers.getCaller();
            if(caller!=null && logContext instanceof RpcLogContext){
                RpcLogContext rpcLogContext = (RpcLogContext)logContext;

                caller.setAppName(rpcLogContext.getCallerApp());
            }
        }
        
        request.setUniformContextHeaders(headers);
    }

    /**
     * Only acts on SofaHSFRequest instances and returns early when the tracer has no log context.
     * A null rpcId is treated as "", and splitting "" gives one empty part. So trace "abc" then
     * yields "abc_", unlike CtxUtils.createCompatibleInvokeId, which returns "abc" unchanged.
     */
    public static void setCompatibleInvokeId(HSFRequest request) {
        if(request instanceof SofaHSFRequest){
            AbstractLogContext  logContext = TracerFactory.getRpcTracer().getLogContext();
            if(logContext==null){
                return;
            }
            String traceId = logContext.getTraceId();
            String rpcId = logContext.getRpcId();

            String invokeId = traceId;

            if(rpcId==null){
                rpcId = "";
            }

            List<String> rpcIds = Splitter.on(AbstractLogContext.RPC_ID_SEPARATOR).splitToList(rpcId);

            for(String id:rpcIds){
                invokeId += "_";
                invokeId += id;
            }

            ((SofaHSFRequest) request).getUniformContextHeaders().setInvokeId(invokeId);
        }
    }
}
