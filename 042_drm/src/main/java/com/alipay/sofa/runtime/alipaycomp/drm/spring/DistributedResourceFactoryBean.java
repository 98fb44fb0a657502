/*
 * Registers a DrmComponent with the runtime's component manager once Spring has set its
 * properties. The runtime context, ref and appName must be injected before afterPropertiesSet
 * runs. A null ref makes the DrmComponent constructor throw, which fails bean initialization. The
 * factory hands out no object of its own.
 */
package com.alipay.sofa.runtime.alipaycomp.drm.spring;

import com.alipay.drm.client.api.model.DistributedResourceConstant;
import com.alipay.sofa.runtime.alipaycomp.drm.component.DrmComponent;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;

/**
 * DistributedResourceFactoryBean
 *
 */
public class DistributedResourceFactoryBean implements InitializingBean, FactoryBean, Ordered, DistributedResourceConstant, SofaRuntimeContextAware {

    private SofaRuntimeContext sofaRuntimeContext;

    private Object             ref;

    private String             appName;

    public void afterPropertiesSet() throws Exception {
        ComponentManager componentManager = sofaRuntimeContext.getComponentManager();
        // appName may be null here; the component then uses the runtime app name when it
        // activates.
        ComponentInfo drmComponent = new DrmComponent(ref, appName, sofaRuntimeContext);
        componentManager.register(drmComponent);
    }

    /**
     * Returns null because the work is the registration in afterPropertiesSet, so there is no
     * object to hand out.
     */
    public Object getObject() throws Exception {
        return null;
    }

    public Class<?> getObjectType() {
        return null;
    }

    public boolean isSingleton() {
        return true;
    }

    /**
     * LOWEST_PRECEDENCE is Integer.MAX_VALUE, so this bean sorts last among Ordered beans.
     */
    public int getOrder() {
        return LOWEST_PRECEDENCE;
    }

    public void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    public void setRef(Object ref) {
        this.ref = ref;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
