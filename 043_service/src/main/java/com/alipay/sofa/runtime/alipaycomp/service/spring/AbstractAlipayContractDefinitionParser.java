/*
 * Shared Spring XML parsing for contract tags. doParse delegates to parseContract, which first
 * maps the element's attributes to bean properties, then resolves the interface type from an
 * attribute or an <interface> child, and then lets the subclass add tag-specific properties
 * through parseCustomContract. Finally it serializes every child element to an XML string and
 * stores the list as "elements", along with the document encoding. Subclasses decide, attribute by
 * attribute, through attributeCallback whether they have consumed an attribute before the default
 * mapping applies.
 */
package com.alipay.sofa.runtime.alipaycomp.service.spring;

import com.alipay.sofa.runtime.alipaycomp.spring.Sofa3BeanDefinitionParser;
import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.util.ParserUtils;
import com.alipay.sofa.runtime.spring.parser.AbstractContractDefinitionParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.core.Conventions;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * contract common parser
 */
public abstract class AbstractAlipayContractDefinitionParser extends
                                                             AbstractContractDefinitionParser
                                                             implements Sofa3BeanDefinitionParser {

    /**
     * Attribute of the <interface> child element that holds the interface class name.
     */
    public static final String NAME = "name";

    @Override
    protected void doParse(Element element, ParserContext parserContext,
                           BeanDefinitionBuilder builder) {
        parseContract(element, parserContext, builder);
    }

    /**
     * parses service definition
     * @param element the service element to parse
     * @param parserContext the bean definition parsing state
     * @param builder the bean definition builder for partial construction
     */
    protected void parseContract(Element element, ParserContext parserContext,
                                 BeanDefinitionBuilder builder) {
        // Order matters: parseInterface runs after parseAttribute. A second addPropertyValue for
        // the same name replaces the first, so a name from an <interface> element overrides the
        // interface attribute.
        parseAttribute(element, parserContext, builder);
        parseInterface(element, builder);
        parseCustomContract(element, parserContext, builder);

        // get elements list
        List<Element> childElements = DomUtils.getChildElements(element);
        List<TypedStringValue> elementAsTypedStringValueList = new ArrayList<TypedStringValue>();
        // Each direct child element, including <interface> and <implement>, becomes its own XML
        // string. Text and comment nodes are not included.
        for (Element childElement : childElements) {
            String str;
            TransformerFactory transFactory;
            try {
                transFactory = TransformerFactory.newInstance();
                Transformer transformer = transFactory.newTransformer();
                StringWriter buffer = new StringWriter();
                // Omitting the XML declaration keeps each string a bare element fragment.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.transform(new DOMSource(childElement), new StreamResult(buffer));
                str = buffer.toString();
                // The TypedStringValue records Element as the target type, so the string is meant
                // to be converted back when the property is resolved.
                elementAsTypedStringValueList.add(new TypedStringValue(str, Element.class));
            } catch (Exception e) {
                // Any transformer failure aborts parsing of the whole tag, wrapped in
                // ServiceRuntimeException.
                throw new ServiceRuntimeException(e);
            }

        }
        // getXmlEncoding is null when the document's XML declaration does not state an encoding.
        builder.addPropertyValue("documentEncoding", element.getOwnerDocument().getXmlEncoding());
        builder.addPropertyValue("elements", elementAsTypedStringValueList);
    }

    /**
     * read the attributes and set properties to builder
     * @param element the service element to parse
     * @param parserContext the bean definition parsing state
     * @param builder the bean definition builder for partial construction
     */
    protected void parseAttribute(Element element, ParserContext parserContext,
                                  final BeanDefinitionBuilder builder) {

        ParserUtils.parseCustomAttributes(element, parserContext, builder,
            new ParserUtils.AttributeCallback() {
                public void process(Element parent, Attr attribute,
                                    BeanDefinitionBuilder bldr,
                                    ParserContext parserContext) {
                    String name = attribute.getLocalName();
                    // The subclass gets the first say: returning true means it handled or
                    // deliberately dropped the attribute, so no default mapping happens.
                    if (attributeCallback(parent, attribute, bldr, parserContext)) {
                        return;
                    } else if ("interface".equals(name)) {
                        bldr.addPropertyValue("interfaceType", attribute.getValue());
                    } else {
                        // Other attributes become camel-case properties. For example,
                        // "perf-threshold" becomes perfThreshold, which is how
                        // ServiceAlipayFactoryBean.setPerfThreshold receives its value.
                        bldr.addPropertyValue(Conventions.attributeNameToPropertyName(name),
                            attribute.getValue());
                    }
                }
            });
    }

    /**
     * parse interface name and add property value
     *
     * @param element the service element to parse
     * @param builder the bean definition builder for partial construction
     */
    protected void parseInterface(Element element, BeanDefinitionBuilder builder) {
        Element child = DomUtils.getChildElementByTagName(element, "interface");
        if (child != null) {
            // Conflicts are only logged. Parsing continues, and the element's name replaces the
            // attribute value.
            if (element.hasAttribute("interface")) {
                SofaLogger.DEFAULT_LOG.error(
                    "either 'interface' attribute or <interface> element can be specified",
                    element);
            }
            // Without a name attribute, getAttribute yields an empty string, which the emptiness
            // check below also reports.
            if (!child.hasAttribute(NAME)) {
                SofaLogger.DEFAULT_LOG.error("<interface> element must contain name attribute",
                    element);
            }
            builder.addPropertyValue("interfaceType", child.getAttribute(NAME));
        }
        String interfaceName = getInterfaceName(builder);
        // Only an interfaceType that is present but empty is reported. When no interface is given
        // at all, the value is null and nothing is logged here.
        if (null != interfaceName && !StringUtils.hasLength(interfaceName)) {
            SofaLogger.DEFAULT_LOG.error("<sofa:" + supportTagName()
                                         + "> element must contain 'interfaceName' attribute or element",
                element);
        }
    }

    /**
     * Reads back what parseAttribute or parseInterface stored; the cast expects a String value.
     */
    protected String getInterfaceName(BeanDefinitionBuilder builder) {
        PropertyValue propertyValue = builder.getBeanDefinition().getPropertyValues()
            .getPropertyValue("interfaceType");
        return propertyValue == null ? null : (String) propertyValue.getValue();
    }

    protected abstract void parseCustomContract(Element element, ParserContext parserContext,
                                                BeanDefinitionBuilder builder);

    protected void doParseInternal(Element element, ParserContext parserContext,
                                   BeanDefinitionBuilder builder) {

    }

    /**
     * Return true when the attribute has been fully handled, so parseAttribute skips its default
     * mapping.
     */
    protected abstract boolean attributeCallback(Element parent, Attr attribute,
                                                 BeanDefinitionBuilder bldr,
                                                 ParserContext parserContext);
}
