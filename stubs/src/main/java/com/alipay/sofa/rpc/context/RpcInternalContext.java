/* Stand-in for the RPC core's per-thread internal context of a call: side, addresses, chosen provider and
 * attachments. */
package com.alipay.sofa.rpc.context;

import com.alipay.sofa.rpc.client.ProviderInfo;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcInternalContext {

    private static final ThreadLocal<RpcInternalContext> LOCAL       = new ThreadLocal<RpcInternalContext>();

    private final Map<String, Object>                    attachments = new ConcurrentHashMap<String, Object>();

    private Boolean                                      providerSide;

    private ProviderInfo                                 providerInfo;

    private InetSocketAddress                            localAddress;

    private InetSocketAddress                            remoteAddress;

    public static RpcInternalContext getContext() {
        RpcInternalContext context = LOCAL.get();
        if (context == null) {
            context = new RpcInternalContext();
            LOCAL.set(context);
        }
        return context;
    }

    public static RpcInternalContext peekContext() {
        return LOCAL.get();
    }

    public static void removeContext() {
        LOCAL.remove();
    }

    public static void setContext(RpcInternalContext context) {
        LOCAL.set(context);
    }

    public Object getAttachment(String key) {
        return key == null ? null : attachments.get(key);
    }

    public RpcInternalContext setAttachment(String key, Object value) {
        // This stub stores any non-null key, whereas SOFARPC's internal context only accepts keys
        // that begin with one of its reserved prefixes and throws IllegalArgumentException for
        // others.
        if (key != null) {
            if (value == null) {
                attachments.remove(key);
            } else {
                attachments.put(key, value);
            }
        }
        return this;
    }

    public Object removeAttachment(String key) {
        return attachments.remove(key);
    }

    public Map<String, Object> getAttachments() {
        return attachments;
    }

    public boolean isProviderSide() {
        return providerSide != null && providerSide;
    }

    public boolean isConsumerSide() {
        return providerSide != null && !providerSide;
    }

    public RpcInternalContext setProviderSide(Boolean providerSide) {
        this.providerSide = providerSide;
        return this;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public RpcInternalContext setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
        return this;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public RpcInternalContext setLocalAddress(InetSocketAddress localAddress) {
        this.localAddress = localAddress;
        return this;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public RpcInternalContext setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public String getRemoteHostName() {
        return remoteAddress == null ? null : remoteAddress.getHostString();
    }
}
