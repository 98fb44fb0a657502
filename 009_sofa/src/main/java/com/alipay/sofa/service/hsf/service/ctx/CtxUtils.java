/*
 * Helpers for context headers: placeholder-filled headers, random ids, timestamps, and conversion
 * between the underscore-joined invoke id and the tracer's traceId and rpcId pair.
 * createCompatibleInvokeId joins a pair into an id, and createCompatibleLogContext splits an id
 * back into a pair.
 */
package com.alipay.sofa.service.hsf.service.ctx;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.util.TraceIdGenerator;
import com.google.common.base.Splitter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.time.FastDateFormat;

public class CtxUtils {
    /**
     * FastDateFormat is thread-safe, so one static instance serves every thread.
     */
    private static final FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss:SS");

    /**
     * Every caller and callee field starts as "-", so readers of a new context never find them
     * null.
     */
    public static UniformContextHeaders createUniformContextHeaders() {
        UniformContextHeaders uch = new UniformContextHeaders();

        Caller caller = new Caller();
        caller.setIp("-");
        caller.setHostName("-");
        caller.setAppName("-");
        caller.setRequestTime("-");
        uch.setCaller(caller);

        Callee callee = new Callee();
        callee.setSid("-");
        callee.setTimeout("-");
        uch.setCallee(callee);

        return uch;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getCurrentTime() {
        return CtxUtils.FORMAT.format(new Date());
    }

    /**
     * A null or empty id yields a new trace id with rpcId "0". Otherwise the part before the first
     * "_" is the trace id and the remaining parts are joined with RPC_ID_SEPARATOR, so "t_0_2"
     * gives trace "t" and rpcId 0, separator, 2. A bare "t" falls back to rpcId "0". The caller
     * app comes from the thread's current context when one exists.
     */
    public static RpcLogContext createCompatibleLogContext(String invokeId){
        if (invokeId==null||invokeId.length()==0){
            RpcLogContext rpcLogContext = new RpcLogContext();
            rpcLogContext.setTraceId(TraceIdGenerator.generate());
            rpcLogContext.setRpcId("0");

            return rpcLogContext;

        }
        String[] invokeIdArray = invokeId.split("_");

        String invokeUuid = invokeIdArray[0];
        String rpcId = "";
        if(invokeIdArray.length>1){
            for (int i=1;i<invokeIdArray.length-1;i++){
                rpcId += invokeIdArray[i];
                rpcId += AbstractLogContext.RPC_ID_SEPARATOR;
            }
            rpcId += invokeIdArray[invokeIdArray.length-1];
        }

        if(rpcId.length()==0){
            rpcId = "0";
        }

        RpcLogContext rpcLogContext = new RpcLogContext();
        UniformContextHeaders currentHeaders = ContextLifeManager.checkAPIQuery();
        Caller caller = currentHeaders != null ? currentHeaders.getCaller() : null;
        if(caller!=null){
            rpcLogContext.setCallerApp(caller.getAppName());
        }

        rpcLogContext.setTraceId(invokeUuid);
        rpcLogContext.setRpcId(rpcId);
        return rpcLogContext;
    }

    /**
     * Returns null for a null or empty trace id so callers can keep their existing id, and returns
     * the trace id alone when rpcId is null. Otherwise each separator-split part is appended after
     * "_".
     */
    public static String createCompatibleInvokeId(String traceId, String rpcId){

        if(traceId==null||traceId.length()==0){
           return null;
        }

        String invokeId = traceId;
        if(rpcId==null){
            return invokeId;
        }
        List<String> rpcIds = Splitter.on(AbstractLogContext.RPC_ID_SEPARATOR).splitToList(rpcId);

        for(String id:rpcIds){
            invokeId += "_";
            invokeId += id;
        }

        return invokeId;
    }

}
