/*
 * Aegis type for the legacy Enum class. Reading trims the element text and looks up the constant
 * by name in the type class; writing emits getName(). The schema declares a simple type restricted
 * to xsd:string with no enumeration facets, so clients see free text.
 */
package com.alipay.sofa.rpc.remoting.ws.type;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.aegis.MessageReader;
import org.codehaus.xfire.aegis.MessageWriter;
import org.codehaus.xfire.aegis.type.Type;
import org.codehaus.xfire.fault.XFireFault;
import org.jdom.Element;

import com.alibaba.common.lang.enumeration.Enum;

/**
 * Maps a legacy enum constant to its name as an xsd:string and back.
 */
public class AliEnumType extends Type {

    /**
     * XML Schema namespace, bound to the xsd prefix in the generated schema.
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    @Override
    public Object readObject(MessageReader reader, MessageContext context) throws XFireFault {
        String value = reader.getValue();
        // Absent or empty text reads as null instead of a fault.
        if (value == null || value.length() == 0) {
            return null;
        }
        // Surrounding whitespace is ignored, so " RED " finds a constant named RED.
        Enum constant = Enum.getEnumByName(getTypeClass(), value.trim());
        if (constant == null) {
            // An unknown name faults as SENDER, which marks the client's message as the cause.
            throw new XFireFault("No constant " + value + " in " + getTypeClass().getName(),
                XFireFault.SENDER);
        }
        return constant;
    }

    @Override
    public void writeObject(Object object, MessageWriter writer, MessageContext context)
                                                                                        throws XFireFault {
        // Expects a non-null Enum and writes only its name, which is the form readObject takes
        // back.
        writer.writeValue(((Enum) object).getName());
    }

    @Override
    public void writeSchema(Element root) {
        Element simple = new Element("simpleType", "xsd", XSD);
        simple.setAttribute("name", getSchemaType().getLocalPart());
        Element restriction = new Element("restriction", "xsd", XSD);
        restriction.setAttribute("base", "xsd:string");
        simple.addContent(restriction);
        root.addContent(simple);
    }

    @Override
    public boolean isComplex() {
        // Marked simple, so the value is a plain text value and not a structure of child elements.
        return false;
    }
}
