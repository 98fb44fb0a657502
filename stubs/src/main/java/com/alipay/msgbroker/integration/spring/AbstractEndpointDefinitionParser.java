/* Stand-in for the message broker's Spring tags: a publisher or subscriber element becomes a bean
   holding the element's attributes (topic, event code, group ...) as a map. */
package com.alipay.msgbroker.integration.spring;

import com.alipay.sofa.runtime.spi.spring.TagNameSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.MapFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public abstract class AbstractEndpointDefinitionParser extends AbstractSingleBeanDefinitionParser
                                                      implements TagNameSupport {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return MapFactoryBean.class;
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Attr attr = (Attr) nodes.item(i);
            attributes.put(attr.getLocalName() == null ? attr.getName() : attr.getLocalName(),
                attr.getValue());
        }
        attributes.put("endpoint", supportTagName());
        builder.addPropertyValue("sourceMap", attributes);
    }
}
