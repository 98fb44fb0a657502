/*
 * Server-side XFire handler that, in the pre-dispatch phase, rebuilds the caller's context from an
 * incoming SOAP header unless the message is in client mode. serverRecv runs its steps in a fixed
 * order. It first restores the SofaCTX uniform context through ContextLifeManager.checkEntrance.
 * Next it restores or creates the tracelog RpcLogContext from that invoke id, then fills a missing
 * caller ip and host from the servlet request. Last, it copies per-app method argument types into
 * service properties. The later steps read the uniform context from the first step through
 * ContextLifeManager.checkAPIQuery, so the order matters.
 */
package com.alipay.sofa.rpc.remoting.ws.ctx;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.util.TraceIdGenerator;
import com.alipay.sofa.rpc.api.context.RpcContextManager;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.service.hsf.service.ctx.Caller;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.CtxUtils;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.InMessage;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.jdom.Element;

/**
 * 服务端收到请求的处理，主要是对上下文的恢复与透传等处理
 * 
 */
public class UniformContextInHandler extends BaseHandler {
    private static final Log                                  LOGGER           = LogFactory
                                                                                   .getLog(UniformContextInHandler.class);

    private static final String                               METHOD_ARGS_TYPES            = "xfire_method_args_types";
    public static final String                                OUT_SEPARATOR                = ";";
    public static final String                                INNER_SEPARATOR              = ":";
    /**
     * Application name to parsed service-property map, filled from getTypes; static, so it is
     * shared across handler instances and threads.
     */
    private static final ConcurrentMap<String, Map<String, String>> appInterfaceTypes     = new ConcurrentHashMap<String, Map<String, String>>();
   
    
    public UniformContextInHandler() {
        this.setPhase("pre-dispatch");
    }

    public void invoke(MessageContext context) throws Exception {
        // Messages flagged client.mode TRUE are left to UniformContextOutHandler, which acts only
        // on those; this returns before any profiling starts.
        if (Boolean.TRUE.equals(context.getProperty("client.mode"))) {
            return;
        }

        try {
            this.profileEnterOrStart("服务端统一上下文输入处理");
            this.serverRecv(context);
        } finally {
            // In finally so the profiler step opened above is closed even when a step throws.
            Profiler.release();
        }
    }

    /**
     * 服务提供者接收服务请求时（SOAP消息发送的接收服务处理另外在其他类处理）
     */
    private void serverRecv(MessageContext context) {
        InMessage inMsg = context.getInMessage();

        // 0.统一上下文处理
        String invokeId = this.handleUniformContextOnServiceRecv(inMsg);
        // 1.tracelog上线文处理
        this.handleRpcContextOnServiceRecv(inMsg, invokeId);
        // 2.远端主机信息处理
        this.handleRemoteHostOnServiceRecv();
        // 3.目前只需要在服务端处理请求参数接受类型
        this.handleMethodArgsType(context);
        // tracelog上下文设置到RPC的上下文中，兼容RPC的tracelog处理
        RpcContextManager.setServiceContext((RpcLogContext) TracerFactory
            .getRpcTracer().getLogContext());
    }

    private void handleRemoteHostOnServiceRecv() {
        HttpServletRequest request = XFireServletController.getRequest();
        // With no current servlet request, neither the caller nor the log context is filled in.
        if (request == null) {
            return;
        }

        String host = request.getRemoteHost();
        String ip = request.getRemoteAddr();

        // 放到统一上下文中
        Caller caller = ContextLifeManager.checkAPIQuery().getCaller();
        // Caller不应该为空，这里做个兼容处理
        if (caller == null) {
            // Only blanks are filled: client-sent ip and host are kept, and the request's remote
            // address and host name cover missing ones.
            caller = new Caller();
            caller.setIp(ip);
            caller.setHostName(host);
            ContextLifeManager.checkAPIQuery().setCaller(caller);
        } else {
            // 没有的话就补上
            if (Strings.isNullOrEmpty(caller.getIp())) {
                caller.setIp(ip);
            }
            if (Strings.isNullOrEmpty(caller.getHostName())) {
                caller.setHostName(host);
            }
        }

        // 放到tracelog中
        RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
            .getLogContext();
        if (rpcLogContext != null) {
            // The log context gets the remote address as caller ip and the remote host name as
            // caller url, each only if still empty.
            if (Strings.isNullOrEmpty(rpcLogContext.getCallerIp())) {
                rpcLogContext.setCallerIp(ip);
            }
            if (Strings.isNullOrEmpty(rpcLogContext.getCallerUrl())) {
                rpcLogContext.setCallerUrl(host);
            }
        }
    }

    private String handleUniformContextOnServiceRecv(InMessage inMsg) {
        Element root = inMsg.getOrCreateHeader();
        UniformContextHeaders header = null;
        // Without a SofaCTX element, checkEntrance receives null; either way the invoke id is read
        // back from the context it establishes.
        if (TraceContextHeaderUtils.hasUniformContextHeader(root)) {
            header = (UniformContextHeaders) TraceContextHeaderUtils
                .createUniformContextHeaders(root);
        }
        ContextLifeManager.checkEntrance(header);
        return ContextLifeManager.checkAPIQuery().getInvokeId();
    }

    private void handleRpcContextOnServiceRecv(InMessage inMsg, String invokeId) {
        Element root = inMsg.getOrCreateHeader();
        // Computed before the tracelog context is changed, and after the previous step, whose
        // uniform context it may read.
        String callerUrl = this.createCompatibleCallerUrl(root);
        if (TraceContextHeaderUtils.hasRpcContextHeader(root)) {

            Map<String, String> header = TraceContextHeaderUtils.createRpcContextHeader(root);
            // If setLogContext returns null, this falls back to a context built from the uniform
            // invoke id, the same as when no trace-ctx element exists.
            RpcLogContext rpcCtx = TracerFactory.getRpcTracer().setLogContext(header);
            if (rpcCtx != null) {
                rpcCtx.setCallerUrl(callerUrl);

                // 旧，兼容
                String compatibleInvokeId = CtxUtils.createCompatibleInvokeId(rpcCtx.getTraceId(),
                    rpcCtx.getRpcId());
                // A compatible id derived from trace id and rpc id replaces the uniform invoke id,
                // and the Caller's app and ip are overwritten with the tracelog caller app and
                // caller url.
                if (compatibleInvokeId != null) {
                    UniformContextHeaders contextHeaders = ContextLifeManager.checkAPIQuery();
                    contextHeaders.setInvokeId(compatibleInvokeId);
                    Caller caller = contextHeaders.getCaller();
                    if (caller != null) {
                        caller.setAppName(rpcCtx.getCallerApp());
                        caller.setIp(callerUrl);
                    }
                }
            } else {
                rpcCtx = CtxUtils.createCompatibleLogContext(invokeId);
                if (rpcCtx != null) {
                    rpcCtx.setCallerUrl(callerUrl);
                    AbstractLogContext.set(rpcCtx);
                }
            }

        } else {
            RpcLogContext rpcCtx = CtxUtils.createCompatibleLogContext(invokeId);
            if (rpcCtx != null) {
                rpcCtx.setCallerUrl(callerUrl);
                AbstractLogContext.set(rpcCtx);
            }
        }
        // 若仍没有LogContext，则新建一个
        if (AbstractLogContext.get() == null) {
            // Last resort: a new trace id with rpc id "0", so serverRecv finds a log context to
            // publish.
            RpcLogContext logContext = this.createNewRpcLogContext();
            logContext.setCallerUrl(callerUrl);
            AbstractLogContext.set(logContext);
        }
    }

    private String createCompatibleCallerUrl(Element root) {
        // When trace-ctx is present, its sofaCallerIp is returned even if null or empty; only
        // without trace-ctx is the uniform Caller ip used. Example: trace-ctx without sofaCallerIp
        // yields null, not the SofaCTX caller ip.
        String callerUrl = "";
        if (TraceContextHeaderUtils.hasRpcContextHeader(root)) {
            // 说明请求中有httpClient传递过来的RPCHeaders
            Element ctx = root.getChild(TraceContextHeaderUtils.TRACE_CTX);
            callerUrl = ctx.getAttributeValue("sofaCallerIp");
            // 如果RPCHeaders传递过来的ip不为空，那么callerUrl设置为header中的ip
            if (!Strings.isNullOrEmpty(callerUrl)) {
                return callerUrl;
            }
        } else if (TraceContextHeaderUtils.hasUniformContextHeader(root)) {
            // 说明请求中有RPC Client传递过来的上下文
            UniformContextHeaders contextHeaders = ContextLifeManager.checkAPIQuery();
            // Relies on the Caller restored by checkEntrance in the previous step; getCaller() is
            // not null-checked.
            callerUrl = contextHeaders.getCaller().getIp();
        }
        return callerUrl;
    }

    private RpcLogContext createNewRpcLogContext() {
        RpcLogContext rpcLogContext = new RpcLogContext();
        rpcLogContext.setTraceId(TraceIdGenerator.generate());
        rpcLogContext.setRpcId("0");

        return rpcLogContext;
    }

    private void handleMethodArgsType(MessageContext context ) {
      
        try {
            String appName = (String) context.getService().getProperty("self_app_name");
            if(!Strings.isNullOrEmpty(appName)){
                Map<String, String> map = appInterfaceTypes.get(appName);
                // An empty cached map counts as missing, so an app with no configured types
                // re-reads its configuration on each request; putIfAbsent keeps the first map
                // stored for that app.
                if(map==null||map.size()==0){
                    map = this.getTypes(appName);
                    Map<String, String> temp = appInterfaceTypes.putIfAbsent(appName, map);
                    if(temp!=null){
                        map=temp;
                    }
                }
                
                for(Map.Entry<String, String> entry: map.entrySet()){
                    String tempvalue = (String) context.getService().getProperty(entry.getKey());
                    // Only properties the service lacks are set, so values already on the service
                    // take precedence over configured types.
                    if(tempvalue==null){
                        context.getService().setProperty(entry.getKey(), entry.getValue());
                    } 
                }
            }
          
        } catch (Exception e) {
            // Any failure is logged and swallowed, so argument-type setup does not stop the
            // request.
            LOGGER.e(e, AlipayLogCodes.ERROR_WS_METHOD_ARGS_CHANGE);
        }
    }
    
    private Map<String,String> getTypes(String appName){
     
        Map<String,String> map = new HashMap<String, String>();
        String method_args_types = ConfigUtil.getPropertyConfig(appName, METHOD_ARGS_TYPES, null);
       
        LOGGER.d("00005", new Object[] { METHOD_ARGS_TYPES, method_args_types });
    
        if(!Strings.isNullOrEmpty(method_args_types)){
            // Entries are separated by ";", each "interface:type". Example: "a.B:x.Y;c.D" gives
            // {"a.B.implementation": "x.Y"}; "c.D" has no ":" and is skipped, and commons-lang
            // split drops empty tokens.
            String[] types = StringUtils.split(method_args_types,OUT_SEPARATOR );
            if(types!=null&&types.length>0){
                for(String type :types){
                    String[] inter = StringUtils.split(type,INNER_SEPARATOR);
                    if(inter!=null&&inter.length>1){
                        map.put(inter[0]+".implementation", inter[1]);
                    }
                }
            }
        }
    
        return map;
    }
  
}
