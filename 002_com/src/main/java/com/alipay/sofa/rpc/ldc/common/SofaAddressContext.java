/*
 * Carries the mutable state of one address lookup as it passes along a chain of handlers: a
 * disposed flag, the names of the handlers visited, the target app name and the candidate provider
 * list. Each handler records itself with addPathway and narrows the candidates through the
 * clearAndAdd methods, which replace the list's contents rather than append to it.
 */
package com.alipay.sofa.rpc.ldc.common;

import com.alipay.sofa.rpc.client.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

public class SofaAddressContext {

    /**
     * 当前在流水线中流转的上下文是否被废弃
     * true: 被废弃之后，后续顺序为 @unreachableHandle -> return
     * false: 需要继续使用后续的处理链
     * ldcContext-interceptor,负载均衡layer知道
     * 隔离handler知道
     */
    private boolean disposed;

    /**
     * 当前序列流转过程
     */
    private final List<String> pathway = new ArrayList<String>();

    /**
     * 要访问的应用appName：
     * 标识以下信息：
     * 1.服务治理时以toAppName为key,在保存节点名,如: 确定需要订阅远端服务节点时,确定监听哪个服务节点的变动.
     * 2.服务监控计算转发日志数据时以toAppName为key,在保存节点名
     * ENV1:
     *  1. ZPROXY：转发节点与描述ZDRP到DM上注册的服务信息有关
     *  2. 不带上targetZone时，默认值为 CURRENT_ZONE 传值为 targetAppName zoneName
     */
    private String toAppName = "-";

    public boolean isDisposed() {
        return this.disposed;
    }

    public void setDisposed(final boolean disposed) {
        this.disposed = disposed;
    }

    public void addPathway(final String handlerName) {
        this.pathway.add(handlerName);
    }

    /**
     * Returns the internal list itself, not a copy, so anything added through it changes this
     * context.
     */
    public List<String> getPathway() {
        return this.pathway;
    }

    public String getToAppName() {
        return toAppName;
    }

    public void setToAppName(String toAppName) {
        this.toAppName = toAppName;
    }

    /**
     * 候选地址列表
     */
    private List<ProviderInfo> addresses = new ArrayList<ProviderInfo>();

    /**
     * Returns the live candidate list, so edits made through it are seen by every holder of this
     * context.
     */
    public List<ProviderInfo> getAddresses() {
        return addresses;
    }

    /**
     * 设置到唯一的地址
     */
    public void clearAndAddAddress(final ProviderInfo newAddress) {
        this.addresses.clear();
        this.addresses.add(newAddress);
    }
    
    /**
     * A null argument throws NullPointerException only after the old entries are cleared. Passing
     * the list from getAddresses empties it before the copy, which leaves no candidates.
     */
    public void clearAndAddAddresses(final List<ProviderInfo> addressList) {
        this.addresses.clear();
        this.addresses.addAll(addressList);
    }

}
