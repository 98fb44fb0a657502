/*
 * Service factory bean that carries extra version, group and perfThreshold settings, set from the
 * tag's attributes, into the service it builds. It turns binding elements into bindings through
 * BindingParseUtil, using the application's name and this bean's id.
 */
package com.alipay.sofa.runtime.alipaycomp.service.spring;

import com.alipay.sofa.runtime.alipaycomp.service.binding.BindingParseUtil;
import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.component.Service;
import com.alipay.sofa.runtime.service.component.impl.ServiceImpl;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spring.factory.ServiceFactoryBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

public class ServiceAlipayFactoryBean extends ServiceFactoryBean {
    private String version;

    private String group;

    private String perfThreshold;

    @Override
    protected Service buildService() {
        // The three settings go into the service's property map. Any setting never set is stored
        // as a null value rather than left out.
        Map<String, String> property = new HashMap<>();
        property.put("version", version);
        property.put("group", group);
        property.put("perfThreshold", perfThreshold);
        return new ServiceImpl(uniqueId, getInterfaceClass(), InterfaceMode.spring, ref, property);
    }

    @Override
    protected List<Binding> parseBindings(List<Element> parseElements,
                                          ApplicationContext appContext, boolean isInBinding) {
        // The application name selects which converter factory handles the binding tags.
        return BindingParseUtil.parseBinding(parseElements, appContext, isInBinding,
            sofaRuntimeContext.getAppName(), beanId);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPerfThreshold(String perfThreshold) {
        this.perfThreshold = perfThreshold;
    }
}
