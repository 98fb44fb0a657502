/*
 * Abstract base of the RPC bindings. It holds the RpcBindingParam plus values set after
 * construction: app, bean id, filters, registries and the address latch. It gives fixed answers to
 * the runtime's binding queries: no URI, no property XML, and a health check that always passes.
 * Subclasses supply the binding type and the binding hash code.
 */
package com.alipay.sofa.rpc.api.binding;

import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.AbstractBinding;
import com.alipay.sofa.runtime.spi.health.HealthResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.w3c.dom.Element;

/**
 * An RPC binding of a service or reference: its parameters, the application and bean it
 * belongs to, its filters and registries, and the latch a reference waits on for addresses.
 */
public abstract class RpcBinding extends AbstractBinding {

    /**
     * Raw type, so every binding kind shares the field; TrBinding narrows the getter by casting.
     */
    private RpcBindingParam   param;
    private String            appName;
    private String            beanId;
    private SofaFilterConfig  sofaFilterConfig;
    private List<RpcRegistry> rpcRegistries;
    /**
     * Null until a caller sets it.
     */
    private CountDownLatch    countDownLatch;

    public RpcBindingParam getParam() {
        return param;
    }

    public void setParam(RpcBindingParam param) {
        this.param = param;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public SofaFilterConfig getSofaFilterConfig() {
        return sofaFilterConfig;
    }

    public void setSofaFilterConfig(SofaFilterConfig sofaFilterConfig) {
        this.sofaFilterConfig = sofaFilterConfig;
    }

    public List<RpcRegistry> getRpcRegistries() {
        return rpcRegistries;
    }

    public void setRpcRegistries(List<RpcRegistry> rpcRegistries) {
        this.rpcRegistries = rpcRegistries;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Override
    public String getURI() {
        // Always null, so callers get no address from this method.
        return null;
    }

    @Override
    public Element getBindingPropertyContent() {
        // Always null; the binding's settings are held in param, not as XML.
        return null;
    }

    @Override
    public HealthResult healthCheck() {
        // Always healthy: the binding itself is never probed.
        return new HealthResult(true);
    }

    /**
     * Each concrete binding returns its own constant, for example tr or grpc.
     */
    public abstract BindingType getBindingType();
}
