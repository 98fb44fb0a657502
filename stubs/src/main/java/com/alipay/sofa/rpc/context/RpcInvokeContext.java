/* Stand-in for the RPC core's per-thread call context: timeout, target, callback, values and baggage. */
package com.alipay.sofa.rpc.context;

import com.alipay.sofa.rpc.core.invoke.SofaResponseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcInvokeContext {

    private static final ThreadLocal<RpcInvokeContext> LOCAL           = new ThreadLocal<RpcInvokeContext>();

    private Integer                                    timeout;

    private String                                     targetURL;

    private String                                     targetGroup;

    private SofaResponseCallback                       responseCallback;

    private final Map<String, Object>                  map             = new ConcurrentHashMap<String, Object>();

    private final Map<String, String>                  requestBaggage  = new HashMap<String, String>();

    private final Map<String, String>                  responseBaggage = new HashMap<String, String>();

    public static RpcInvokeContext getContext() {
        RpcInvokeContext context = LOCAL.get();
        if (context == null) {
            context = new RpcInvokeContext();
            LOCAL.set(context);
        }
        return context;
    }

    public static RpcInvokeContext peekContext() {
        return LOCAL.get();
    }

    public static void removeContext() {
        LOCAL.remove();
    }

    public static void setContext(RpcInvokeContext context) {
        LOCAL.set(context);
    }

    /**
     * Re-reads the system property on every call and gives true when it is unset; SOFA RPC reads
     * its baggage setting only once, when the class loads.
     */
    public static boolean isBaggageEnable() {
        return Boolean.parseBoolean(System.getProperty("invoke.baggage.enable", "true"));
    }

    public Integer getTimeout() {
        return timeout;
    }

    public RpcInvokeContext setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public RpcInvokeContext setTargetURL(String targetURL) {
        this.targetURL = targetURL;
        return this;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public RpcInvokeContext setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
        return this;
    }

    public SofaResponseCallback getResponseCallback() {
        return responseCallback;
    }

    public RpcInvokeContext setResponseCallback(SofaResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        return this;
    }

    public void put(String key, Object value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    public Object get(String key) {
        return key == null ? null : map.get(key);
    }

    public Object remove(String key) {
        return key == null ? null : map.remove(key);
    }

    public void putRequestBaggage(String key, String value) {
        if (isBaggageEnable() && key != null && value != null) {
            requestBaggage.put(key, value);
        }
    }

    public String getRequestBaggage(String key) {
        return key == null ? null : requestBaggage.get(key);
    }

    public String removeRequestBaggage(String key) {
        return key == null ? null : requestBaggage.remove(key);
    }

    public Map<String, String> getAllRequestBaggage() {
        return requestBaggage;
    }

    public void putAllRequestBaggage(Map<String, String> baggage) {
        if (isBaggageEnable() && baggage != null) {
            requestBaggage.putAll(baggage);
        }
    }

    public void putResponseBaggage(String key, String value) {
        if (isBaggageEnable() && key != null && value != null) {
            responseBaggage.put(key, value);
        }
    }

    public String getResponseBaggage(String key) {
        return key == null ? null : responseBaggage.get(key);
    }

    public String removeResponseBaggage(String key) {
        return key == null ? null : responseBaggage.remove(key);
    }

    public Map<String, String> getAllResponseBaggage() {
        return responseBaggage;
    }

    public void putAllResponseBaggage(Map<String, String> baggage) {
        if (isBaggageEnable() && baggage != null) {
            responseBaggage.putAll(baggage);
        }
    }
}
