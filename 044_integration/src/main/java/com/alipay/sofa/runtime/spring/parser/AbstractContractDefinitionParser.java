package com.alipay.sofa.runtime.spring.parser;

import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * The base of the service and reference tag parsers: the tag's attributes become properties of
 * the contract's factory bean.
 */
public abstract class AbstractContractDefinitionParser extends AbstractSingleBeanDefinitionParser
                                                                                                 implements
                                                                                                 TagNameSupport {
    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addPropertyValue("interfaceType", element.getAttribute("interface"));
        if (element.hasAttribute("unique-id")) {
            builder.addPropertyValue("uniqueId", element.getAttribute("unique-id"));
        }
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }
}
