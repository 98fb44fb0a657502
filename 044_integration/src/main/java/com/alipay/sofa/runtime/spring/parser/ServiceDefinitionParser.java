/*
 * Parses the service tag into a ServiceFactoryBean definition with the shared contract parsing,
 * then wires the implementing bean; one shared instance serves every use.
 */
package com.alipay.sofa.runtime.spring.parser;

import com.alipay.sofa.runtime.spring.factory.ServiceFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * {@code <service ref="" interface="" unique-id=""/>}.
 */
public class ServiceDefinitionParser extends AbstractContractDefinitionParser {
    private static final ServiceDefinitionParser INSTANCE = new ServiceDefinitionParser();

    public static ServiceDefinitionParser getInstance() {
        return INSTANCE;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ServiceFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        super.doParse(element, parserContext, builder);
        // The ref attribute is used twice: as a reference resolved to the bean itself, and as a
        // plain string naming it in beanId.
        builder.addPropertyReference("ref", element.getAttribute("ref"));
        builder.addPropertyValue("beanId", element.getAttribute("ref"));
    }

    @Override
    public String supportTagName() {
        return "service";
    }
}
