/*
 * Parses the reference tag into a ReferenceFactoryBean definition with the shared contract
 * parsing, adding only the local-first flag; one shared instance serves every use.
 */
package com.alipay.sofa.runtime.spring.parser;

import com.alipay.sofa.runtime.spring.factory.ReferenceFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * {@code <reference id="" interface="" unique-id="" jvm-first=""/>}.
 */
public class ReferenceDefinitionParser extends AbstractContractDefinitionParser {
    private static final ReferenceDefinitionParser INSTANCE = new ReferenceDefinitionParser();

    public static ReferenceDefinitionParser getInstance() {
        return INSTANCE;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ReferenceFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        super.doParse(element, parserContext, builder);
        // Only the exact string "false" turns localFirst off: a missing attribute reads as "" and
        // gives true, and "FALSE" also gives true.
        builder.addPropertyValue("localFirst", !"false".equals(element.getAttribute("jvm-first")));
    }

    @Override
    public String supportTagName() {
        return "reference";
    }
}
