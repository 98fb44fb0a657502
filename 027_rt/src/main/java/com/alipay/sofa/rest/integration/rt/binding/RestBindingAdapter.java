/*
 * Connects the SOFA runtime's binding lifecycle to RestBootstrap for the REST binding type.
 * Publishing a service (outBinding) adds the target to the bootstrap. When the contract has a
 * unique id, the target is wrapped in a ServiceDefinition with the interface type and that id.
 * Referencing (inBinding) fills the RestBinding's parameter from the contract, including a
 * local-first flag read through reflection, and returns the reference the bootstrap builds. The
 * pre- and post-unpublish hooks do nothing, and unreferencing only marks the binding destroyed.
 */
package com.alipay.sofa.rest.integration.rt.binding;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.client.reference.proxy.ProxyGenerator;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.alipay.sofa.rest.server.service.ServiceDefinition;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.springframework.util.ReflectionUtils;

/**
 * RestBindingAdapter
 */
public class RestBindingAdapter implements BindingAdapter {
    private static final Logger         logger = RestLoggerFactory
                                                   .getLogger(RestBindingAdapter.class);

    private ProxyGenerator              proxyGenerator;

    /**
     * Receives both the published service targets and the reference requests.
     */
    private RestBootstrap               bootstrap;

    @Inject
    public RestBindingAdapter(ProxyGenerator proxyGenerator, RestBootstrap bootstrap) {
        this.proxyGenerator = proxyGenerator;
        this.bootstrap = bootstrap;
    }

    /**
     * preOut
     * 暂不使用
     */
    @Override
    public void preOutBinding(Object contract, Binding binding, Object target,
                              SofaRuntimeContext sofaRuntimeContext) {

    }

    /***
     * 将目标注册到Bootstrap
     * @param contract 契约描述
     * @param binding 绑定配置
     * @param target 要发布绑定的目标
     * @param sofaRuntimeContext 绑定上下文
     * @return 返回目标
     */
    @Override
    public Object outBinding(Object contract, Binding binding, Object target,
                             SofaRuntimeContext sofaRuntimeContext) {
        // 带uniqueId时以ServiceDefinition形式注册
        if (contract instanceof Contract) {
            Contract ctc = (Contract) contract;
            // A null or empty unique id falls through to plain registration below.
            if (!Strings.isNullOrEmpty(ctc.getUniqueId())) {
                bootstrap.addResourcesOrProviders(
                    new ServiceDefinition(((Contract) contract).getInterfaceType(), target,
                        ctc.getUniqueId()));
                return target;
            }
        }
        // Reached for contracts that are not Contract instances and for Contracts without a unique
        // id. The target is added as it is.
        bootstrap.addResourcesOrProviders(target);
        return target;
    }

    /**
     * preUnout
     * 暂不使用
     */
    @Override
    public void preUnoutBinding(Object contract, Binding binding, Object target,
                                SofaRuntimeContext sofaRuntimeContext) {

    }

    /**
     * postUnout
     * 暂不使用
     */
    @Override
    public void postUnoutBinding(Object contract, Binding binding, Object target,
                                 SofaRuntimeContext sofaRuntimeContext) {

    }

    @Override
    public Object inBinding(Object contract, Binding binding,
                            SofaRuntimeContext sofaRuntimeContext) {
        // A contract that is not a Contract throws IllegalArgumentException before any cast is
        // made.
        Preconditions.checkArgument(contract instanceof Contract);
        // Assumes the binding is a RestBinding; any other binding type fails this cast. The fields
        // below are set on the parameter object the binding returns.
        RestBindingParam restBindingParam = ((RestBinding) binding).getBindingParam();
        Contract ctc = (Contract) contract;
        restBindingParam.setItf(ctc.getInterfaceType());
        restBindingParam.setId(ctc.getUniqueId());
        // Looked up by name on the contract's runtime class and its superclasses, because
        // isLocalFirst is read reflectively from the contract class.
        Method localFirstMtd = ReflectionUtils.findMethod(contract.getClass(), "isLocalFirst");
        if (localFirstMtd == null) {
            logger.warn("Can not find 'isLocalFirst' method form "
                        + contract.getClass().getName()
                        + "!Sofa rest will use localFirst=true.");
        }
        // Stays true when the method is missing, returns null or fails. For example, a non-Boolean
        // result throws ClassCastException at the cast below, which the catch logs, so the flag
        // stays true.
        boolean isLocalFirst = true;
        try {
            if (localFirstMtd != null) {
                Object result = localFirstMtd.invoke(contract);
                if (result != null) {
                    isLocalFirst = (Boolean) result;
                }
            }
        } catch (Throwable e) {
            // A failure is only logged and never rethrown, so referencing goes on with the
            // default.
            logger.warn("invoke isLocalFirst method of " + contract + " failed! cause by: " + e.getMessage());
        }
        restBindingParam.setLocalFirst(isLocalFirst);
        // The unique id is stored twice: here as the unique id, and earlier as the id.
        restBindingParam.setUniqueId(ctc.getUniqueId());
        // The returned object is whatever the bootstrap builds from the filled parameter. The
        // runtime uses it as the reference.
        return bootstrap.getServiceReference(restBindingParam);
    }

    @Override
    public void unInBinding(Object contract, Binding binding,
                            SofaRuntimeContext sofaRuntimeContext) {
        // Only flags the binding. Nothing is removed from the bootstrap here.
        binding.setDestroyed(true);
    }

    @Override
    public BindingType getBindingType() {
        return RestBinding.REST_BINDING_TYPE;
    }

    @Override
    public Class getBindingClass() {
        return RestBinding.class;
    }
}
