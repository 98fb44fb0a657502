/*
 * Holds the settings of a TR binding in plain mutable fields, and every getter and setter stores
 * or returns its value with no checks. It extends AbstractRpcBindingParam with TrBindingMethodInfo
 * as the method-info type, and getBindingType reports the TR binding type. GrpcBindingParam reuses
 * every field here and overrides only that type. The numeric settings start at -1, except retries,
 * which starts at 0.
 */
package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.AbstractRpcBindingParam;
import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * Settings of a TR binding: invoke type, serialization, generic interface, client timeouts and
 * connections, address wait, retries, weights, thread pool and method infos.
 */
public class TrBindingParam extends AbstractRpcBindingParam<TrBindingMethodInfo> {

    /**
     * Invoke type of the whole binding, null until set; each TrBindingMethodInfo carries its own
     * type field for its method.
     */
    private String type;
    private String serializeType;
    private String genericInterface;
    /**
     * The client timeouts, the connection count, the idle timeouts and the address wait time all
     * start at -1 until a setter is called, and the setters accept any value, negatives included.
     */
    private long   clientTimeout           = -1;
    private long   clientConnectionTimeout = -1;
    private int    clientConnectionNum     = -1;
    private int    clientIdleTimeout       = -1;
    private int    clientReadIdleTimeout   = -1;
    private int    addressWaitTime         = -1;
    /**
     * Retries start at 0, unlike every other numeric setting here.
     */
    private int    retries;
    /**
     * Weight, warm-up weight and warm-up time also start at -1.
     */
    private int    weight                  = -1;
    private int    warmUpWeight            = -1;
    private int    warmUpTime              = -1;
    /**
     * Typed as Object, so any value is stored; what it must be is left to the code that reads it.
     */
    private Object threadPool;

    /**
     * Only this method tells a TR param from a gRPC one, since GrpcBindingParam overrides it and
     * shares everything else.
     */
    @Override
    public BindingType getBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(String serializeType) {
        this.serializeType = serializeType;
    }

    public String getGenericInterface() {
        return genericInterface;
    }

    public void setGenericInterface(String genericInterface) {
        this.genericInterface = genericInterface;
    }

    public long getClientTimeout() {
        return clientTimeout;
    }

    public void setClientTimeout(long clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    public long getClientConnectionTimeout() {
        return clientConnectionTimeout;
    }

    public void setClientConnectionTimeout(long clientConnectionTimeout) {
        this.clientConnectionTimeout = clientConnectionTimeout;
    }

    public int getClientConnectionNum() {
        return clientConnectionNum;
    }

    public void setClientConnectionNum(int clientConnectionNum) {
        this.clientConnectionNum = clientConnectionNum;
    }

    public int getClientIdleTimeout() {
        return clientIdleTimeout;
    }

    public void setClientIdleTimeout(int clientIdleTimeout) {
        this.clientIdleTimeout = clientIdleTimeout;
    }

    public int getClientReadIdleTimeout() {
        return clientReadIdleTimeout;
    }

    public void setClientReadIdleTimeout(int clientReadIdleTimeout) {
        this.clientReadIdleTimeout = clientReadIdleTimeout;
    }

    public int getAddressWaitTime() {
        return addressWaitTime;
    }

    public void setAddressWaitTime(int addressWaitTime) {
        this.addressWaitTime = addressWaitTime;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWarmUpWeight() {
        return warmUpWeight;
    }

    public void setWarmUpWeight(int warmUpWeight) {
        this.warmUpWeight = warmUpWeight;
    }

    public int getWarmUpTime() {
        return warmUpTime;
    }

    public void setWarmUpTime(int warmUpTime) {
        this.warmUpTime = warmUpTime;
    }

    public Object getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(Object threadPool) {
        this.threadPool = threadPool;
    }
}
