package com.alipay.sofa.runtime.alipaycomp.service.spring;

import com.alipay.sofa.runtime.alipaycomp.service.binding.BindingParseUtil;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spring.factory.ReferenceFactoryBean;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

/**
 * The bean of a legacy {@code <reference>}: bindings come from the legacy binding converters,
 * and the bean is the proxy of the reference.
 */
public class ReferenceAlipayFactoryBean extends ReferenceFactoryBean {
    @Override
    protected List<Binding> parseBindings(List<Element> parseElements,
                                          ApplicationContext appContext, boolean isInBinding) {
        return BindingParseUtil.parseBinding(parseElements, appContext, isInBinding,
            sofaRuntimeContext.getAppName(), beanId);
    }
}
