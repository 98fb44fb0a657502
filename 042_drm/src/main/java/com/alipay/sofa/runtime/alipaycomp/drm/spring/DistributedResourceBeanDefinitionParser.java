/*
 * Parses the distributed-resource XML element into a bean definition for
 * DistributedResourceFactoryBean. doParse passes each attribute through a callback. The callback
 * handles ref and appName explicitly and maps every other attribute to a camel-case property of
 * the same name. One shared instance is exposed through getInstance.
 */
package com.alipay.sofa.runtime.alipaycomp.drm.spring;

import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import com.alipay.sofa.runtime.spi.util.ParserUtils;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.core.Conventions;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * distributed-resource DistributedResourceBeanDefinitionParser
 * 
 */
public class DistributedResourceBeanDefinitionParser extends AbstractSingleBeanDefinitionParser implements TagNameSupport {

    public static final String REF      = "ref";

    public static final String APP_NAME = "appName";

    /**
     * The parser holds no state, so one instance serves every parse, and the private constructor
     * stops others being created outside the class.
     */
    private static final DistributedResourceBeanDefinitionParser instance = new DistributedResourceBeanDefinitionParser();

    private DistributedResourceBeanDefinitionParser() {
    }

    public static DistributedResourceBeanDefinitionParser getInstance() {
        return instance;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return DistributedResourceFactoryBean.class;
    }

    /**
     * Lets Spring generate a bean id when the element has no id attribute.
     */
    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext,
                           BeanDefinitionBuilder builder) {
        parseAttribute(element, parserContext, builder);
    }

    protected void parseAttribute(Element element, ParserContext parserContext,
                                  BeanDefinitionBuilder builder) {
        ParserUtils.parseCustomAttributes(element, parserContext, builder,
            new ParserUtils.AttributeCallback() {
                public void process(Element parent, Attr attribute, BeanDefinitionBuilder bldr,
                                    ParserContext parserContext) {
                    String name = attribute.getLocalName();
                    // Attributes the callback does not claim become plain string properties; for
                    // example, an attribute named some-flag sets the property someFlag.
                    if (!atttributeCallback(parent, attribute, bldr, parserContext)) {
                        bldr.addPropertyValue(Conventions.attributeNameToPropertyName(name), attribute.getValue());
                    }
                }
            });
    }

    /**
     * Returns true when it has already set the property itself, which tells the caller to skip the
     * generic name mapping.
     */
    protected boolean atttributeCallback(Element parent, Attr attribute, BeanDefinitionBuilder bldr,
                                         ParserContext parserContext) {
        String name = attribute.getLocalName();
        if (REF.equals(name)) {
            // Added as a bean reference, so the factory bean's ref receives the bean named by the
            // value, not the name string.
            bldr.addPropertyReference(REF, attribute.getValue());
            return true;
        } else if (APP_NAME.equals(name)) {
            bldr.addPropertyValue(APP_NAME, attribute.getValue());
            return true;
        }
        return false;
    }

    /**
     * Element name this parser is bound to.
     */
    public String supportTagName() {
        return "distributed-resource";
    }
}
