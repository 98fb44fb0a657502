/*
 * Parses the <sofa:service> tag into a ServiceAlipayFactoryBean definition through one shared
 * instance. The implementation comes either from a ref attribute naming another bean or from a
 * bean nested in <implement>, and both paths set the ref property. The nested bean is handled in
 * parseCustomContract, which runs after the attributes, so it replaces an attribute-based ref.
 */
package com.alipay.sofa.runtime.alipaycomp.service.spring;

import com.alipay.sofa.runtime.log.SofaLogger;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * <sofa:service> tag parser
 */
public class ServiceAlipayDefinitionParser extends AbstractAlipayContractDefinitionParser {
    public static final String REF = "ref";

    public static final String BEAN_ID = "beanId";
    public static final String IMPLEMENT = "implement";
    public static final String BEAN = "bean";

    private static final ServiceAlipayDefinitionParser instance = new ServiceAlipayDefinitionParser();

    private ServiceAlipayDefinitionParser() {
    }

    public static ServiceAlipayDefinitionParser getInstance() {
        return instance;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ServiceAlipayFactoryBean.class;
    }

    @Override
    protected void parseCustomContract(Element element, ParserContext parserContext,
                                       BeanDefinitionBuilder builder) {
        parseNestedBean(element, parserContext, builder);
    }

    @Override
    protected boolean attributeCallback(Element parent, Attr attribute, BeanDefinitionBuilder bldr,
                                        ParserContext parserContext) {
        String name = attribute.getLocalName();
        // ref sets both a runtime reference to the named bean and the plain name as beanId.
        if (REF.equals(name)) {
            bldr.addPropertyReference(REF, attribute.getValue());
            bldr.addPropertyValue(BEAN_ID, attribute.getValue());
            return true;
        }
        return false;
    }

    private void parseNestedBean(Element element, ParserContext parserContext,
                                 BeanDefinitionBuilder builder) {
        // log an error if the ref attribute conflicts with a nested bean
        // <implement>
        Element childElement = DomUtils.getChildElementByTagName(element, IMPLEMENT);
        if (null != childElement) {
            // The conflict is only logged. The nested bean then overrides the ref reference, while
            // beanId keeps the attribute's name.
            if (element.hasAttribute(REF)) {
                SofaLogger.DEFAULT_LOG.error(
                    "nested bean definition cannot be used when attribute 'ref' is specified",
                    element);
            }
            // Only the first <bean> inside <implement> is parsed, as an inner bean belonging to
            // this service's definition.
            Element nestedBeanEle = DomUtils.getChildElementByTagName(childElement, BEAN);
            Object implement = parserContext.getDelegate().parsePropertySubElement(nestedBeanEle,
                builder.getBeanDefinition());
            if (null != implement) {
                builder.addPropertyValue(REF, implement);
            } else {
                SofaLogger.DEFAULT_LOG.error("nested bean parser error", element);
            }
        }
    }

    @Override
    public String supportTagName() {
        return "service";
    }

    /**
     * When the tag has no id, Spring generates a bean name instead of failing.
     */
    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }
}
