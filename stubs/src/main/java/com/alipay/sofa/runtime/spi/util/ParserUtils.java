/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.util;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ParserUtils {
    public interface AttributeCallback {
        void process(Element parent, Attr attribute, BeanDefinitionBuilder builder,
                     ParserContext parserContext);
    }

    /** Hands each attribute other than xmlns declarations to the callback. */
    public static void parseCustomAttributes(Element element, ParserContext parserContext,
                                             BeanDefinitionBuilder builder, AttributeCallback callback) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String name = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
            if (name.startsWith("xmlns") || "xmlns".equals(attr.getPrefix())) {
                continue;
            }
            callback.process(element, attr, builder, parserContext);
        }
    }
}
