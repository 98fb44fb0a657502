/*
 * Parses the <sofa:reference> tag into a ReferenceAlipayFactoryBean definition through one shared
 * parser instance. On top of the common contract parsing, it adds reference-specific handling of
 * the jvmService, id and local-first attributes.
 */
package com.alipay.sofa.runtime.alipaycomp.service.spring;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * <sofa:reference> tag parser
 */
public class ReferenceAlipayDefinitionParser extends AbstractAlipayContractDefinitionParser {
    public static final String       LOCAL_FIRST  = "localFirst";

    public static final String       JVM_SERVICE  = "jvmService";

    private static final ReferenceAlipayDefinitionParser instance     = new ReferenceAlipayDefinitionParser();

    private ReferenceAlipayDefinitionParser() {
    }

    public static ReferenceAlipayDefinitionParser getInstance() {
        return instance;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ReferenceAlipayFactoryBean.class;
    }

    @Override
    protected String getParentName(Element element) {
        return super.getParentName(element);
    }

    @Override
    protected boolean attributeCallback(Element parent, Attr attribute, BeanDefinitionBuilder bldr,
                                        ParserContext parserContext) {
        String name = attribute.getLocalName();
        // jvmService becomes true only when the value is "true" in any letter case and the tag
        // also has a non-blank id. For example, jvmService="TRUE" without an id gives false.
        if (JVM_SERVICE.equals(name)) {
            String id = parent.getAttribute("id");
            String jvmService = attribute.getValue();
            if ("true".equalsIgnoreCase(jvmService) && StringUtils.hasText(id)) {
                bldr.addPropertyValue(JVM_SERVICE, true);
            } else {
                bldr.addPropertyValue(JVM_SERVICE, false);
            }
            return true;
        }
        // Returning true for id keeps it from being mapped to a bean property.
        if ("id".equals(name)) {
            return true;
        }
        return false;
    }


    @Override
    protected void parseCustomContract(Element element, ParserContext parserContext,
                                       BeanDefinitionBuilder builder) {
        String localFirst = element.getAttribute("local-first");
        // localFirst defaults to true. Only the exact lowercase "false" turns it off, so a missing
        // attribute or "False" both give true.
        if ("false".equals(localFirst)) {
            builder.addPropertyValue(LOCAL_FIRST, false);
        } else {
            builder.addPropertyValue(LOCAL_FIRST, true);
        }
    }


    @Override
    public String supportTagName() {
        return "reference";
    }

}
