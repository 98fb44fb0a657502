/*
 * Forwards calls to another zone through the static ElasticService proxy, which must be assigned
 * before any method here is used. Each forwarding method puts the routing LdcInfo and timeout on
 * the thread's AlipayRpcInvokeContext, invokes the matching proxy method, and turns any Throwable
 * into a logged RuntimeException. It removes the thread context in finally, so later calls on the
 * same thread start clean. proxy(ElasticContext) converts a served call into an ElasticRequest and
 * forwards it with rpcProxy.
 */
package com.alipay.sofa.rpc.elastic.api;

import com.alipay.sofa.rpc.api.callback.RpcCallbackContext;
import com.alipay.sofa.rpc.core.invoke.AlipayRpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.LdcInfo;
import com.alipay.sofa.rpc.elastic.ElasticRequest;
import com.alipay.sofa.rpc.elastic.ElasticService;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public class ElasticClient {

    private static final Log LOGGER = LogFactory.getLog(ElasticClient.class);
    /**
     * Target of all forwarding, assigned from outside since no code here sets it.
     */
    public static ElasticService proxy;

    /**
    * 同城消息单元化转发
    *
    * @param targetZone
    * @param timeout
    * @param uniformEvent
    * @return
    */
    public static Object msgProxy(String targetZone, Long timeout, Object uniformEvent,
                                  Map<String, Object> context, SofaResponseCallback callback) {
        try {
            // Builds a LdcInfo carrying only the target zone, unlike rpcProxy, which takes one
            // built by the caller.
            LdcInfo ldcInfo = new LdcInfo();
            ldcInfo.setTargetZone(targetZone);
            AlipayRpcInvokeContext.setLdcInfo(ldcInfo);
            AlipayRpcInvokeContext.getContext().setTimeout(timeout);
            // A callback, when given, is registered on the thread before the proxy call and
            // cleared in finally together with the invoke context.
            if (callback != null) {
                RpcCallbackContext.setSofaResponseCallback(callback);
            }
            return proxy.proxyMsg(uniformEvent, context);
        } catch (Throwable e) {
            LOGGER.e(e, AlipayLogCodes.ERROR_ELASTIC_PROXY_ERROR);
            throw new RuntimeException(
                AlipayLogCodes.getLog(AlipayLogCodes.ERROR_ELASTIC_PROXY_ERROR), e);
        } finally {
            AlipayRpcInvokeContext.removeContext();
            RpcCallbackContext.clear();
        }
    }

    /**
    * 异地消息单元化转发
    *
    * @param targetZone
    * @param timeout
    * @param eventLoad
    * @return
    */
    public static Object antqProxy(String targetZone, Long timeout, Object eventLoad,
                                   Map<String, Object> context, SofaResponseCallback callback) {
        try {
            LdcInfo ldcInfo = new LdcInfo();
            ldcInfo.setTargetZone(targetZone);
            AlipayRpcInvokeContext.setLdcInfo(ldcInfo);
            AlipayRpcInvokeContext.getContext().setTimeout(timeout);
            // Same callback handling as msgProxy: registered only when non-null, always cleared in
            // finally.
            if (callback != null) {
                RpcCallbackContext.setSofaResponseCallback(callback);
            }
            return proxy.proxyAntq(eventLoad, context);
        } catch (Throwable e) {
            LOGGER.e(e, AlipayLogCodes.ERROR_ELASTIC_PROXY_ERROR);
            throw new RuntimeException(
                AlipayLogCodes.getLog(AlipayLogCodes.ERROR_ELASTIC_PROXY_ERROR), e);
        } finally {
            AlipayRpcInvokeContext.removeContext();
            RpcCallbackContext.clear();
        }
    }

    /**
    * RPC单元化转发
    *
    * @param request
    * @param ldcInfo
    * @param timeout
    * @return
    */
    public static Object rpcProxy(ElasticRequest request, Map<String, Object> context, LdcInfo ldcInfo,
                                  Long timeout) {
        try {
            // Uses the caller's LdcInfo as is. When called from proxy, this is the one
            // getElasticTargetZone filled with zone, uid and eid. No callback is registered here,
            // so only the invoke context is cleared.
            AlipayRpcInvokeContext.setLdcInfo(ldcInfo);
            AlipayRpcInvokeContext.getContext().setTimeout(timeout);
            return proxy.proxyRpc(request, context);
        } catch (Throwable e) {
            LOGGER.e(e, AlipayLogCodes.ERROR_ELASTIC_PROXY_ERROR);
            throw new RuntimeException(
                AlipayLogCodes.getLog(AlipayLogCodes.ERROR_ELASTIC_PROXY_ERROR), e);
        } finally {
            AlipayRpcInvokeContext.removeContext();
        }
    }

    /**
    * rpc proxy
    *
    * @param elasticContext
    * @return
    */
    /**
     * The served call of an application, forwarded as proxy(elasticContext) does.
     */
    public static Object proxy(String appName, ElasticContext elasticContext) {
        // A name already on the context wins over appName.
        if (elasticContext.getAppName() == null) {
            elasticContext.setAppName(appName);
        }
        return proxy(elasticContext);
    }

    public static Object proxy(ElasticContext elasticContext) {
        // _TIMEOUT is read as a decimal string, e.g. "3000" becomes 3000L. When it is absent or
        // empty the timeout passed on is null, and a non-numeric value throws
        // NumberFormatException before any forwarding starts.
        String timeoutstr = (String) elasticContext.get("_TIMEOUT");
        Long timeout = null;
        if (!Strings.isNullOrEmpty(timeoutstr)) {
            timeout = Long.valueOf(timeoutstr);
        }
        ElasticRequest elasticRequest = new ElasticRequest();
        elasticRequest.setMethodArgs(elasticContext.getMethodArgs());
        elasticRequest.setMethodName(elasticContext.getMethod().getName());
        elasticRequest.setRequestType(elasticContext.getRequestType());
        // Signatures come from Class.getName of each declared parameter type, e.g. (String, int[])
        // gives "java.lang.String" and "[I". assamblyElasticRequest copies these back into the
        // HSFRequest on the receiving side.
        Class<?>[] args = elasticContext.getMethod().getParameterTypes();
        String[] paramSig = new String[args.length];
        for (int x = 0; x < args.length; x++) {
            paramSig[x] = args[x].getName();
        }
        elasticRequest.setMethodArgSigs(paramSig);
        elasticRequest.setTargetServiceUniqueName(elasticContext.getTargetServiceUniqueName());
        // The forwarded context is a new empty HashMap, so entries of the ElasticContext are not
        // passed along.
        return rpcProxy(elasticRequest, new HashMap<String, Object>(), elasticContext.getLdcInfo(),
            timeout);
    }

}
