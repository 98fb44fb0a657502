/*
 * Turns a contract tag into a factory bean definition: subclasses pick the bean class and add
 * their own attributes after calling this doParse, which sets the interface, an optional unique id
 * and the child elements serialized as XML strings.
 */
package com.alipay.sofa.runtime.spring.parser;

import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringWriter;

/**
 * The base of the service and reference tag parsers: the tag's attributes become properties of
 * the contract's factory bean, each child element (a binding) goes to its elements as XML.
 */
public abstract class AbstractContractDefinitionParser extends AbstractSingleBeanDefinitionParser
                                                                                                 implements
                                                                                                 TagNameSupport {
    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        // getAttribute gives an empty string for a missing attribute, so interfaceType is always
        // set.
        builder.addPropertyValue("interfaceType", element.getAttribute("interface"));
        // uniqueId is set only when the attribute is present, leaving the factory's own default
        // otherwise.
        if (element.hasAttribute("unique-id")) {
            builder.addPropertyValue("uniqueId", element.getAttribute("unique-id"));
        }
        ManagedList<TypedStringValue> elements = new ManagedList<TypedStringValue>();
        for (Element child : DomUtils.getChildElements(element)) {
            StringWriter xml = new StringWriter();
            try {
                // Each child is written out by a fresh identity transformer, and the list keeps
                // the children in document order.
                TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(child), new StreamResult(xml));
            } catch (Exception e) {
                // Whether parsing stops here depends on the reader context's problem reporter.
                parserContext.getReaderContext().error("can not write " + child.getTagName(), child, e);
            }
            elements.add(new TypedStringValue(xml.toString()));
        }
        builder.addPropertyValue("elements", elements);
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }
}
