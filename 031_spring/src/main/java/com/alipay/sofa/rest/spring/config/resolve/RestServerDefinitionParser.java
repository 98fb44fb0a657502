package com.alipay.sofa.rest.spring.config.resolve;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.w3c.dom.Element;

/**
 * Attributes of the rest-server tag: port, root-path, threads.
 */
public class RestServerDefinitionParser {

    public static void doRealParse(Element element, BeanDefinitionBuilder builder) {
        addProperty(element, builder, "port", "port");
        addProperty(element, builder, "root-path", "rootPath");
        addProperty(element, builder, "threads", "threads");
    }

    /** an attribute that is absent or empty leaves the property unset */
    static void addProperty(Element element, BeanDefinitionBuilder builder, String attribute,
                            String property) {
        String value = element.getAttribute(attribute);
        if (value != null && value.trim().length() > 0) {
            builder.addPropertyValue(property, value.trim());
        }
    }
}
