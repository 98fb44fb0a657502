/*
 * Replaces MapType's reading and compares only local names. It walks entry elements and then their
 * key and value children. Any element it does not recognise is drained, so the reader stays on the
 * next sibling. Writing and schema generation are inherited unchanged.
 */
package com.alipay.sofa.rpc.remoting.ws.type;

import java.util.Map;

import javax.xml.namespace.QName;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.aegis.MessageReader;
import org.codehaus.xfire.aegis.type.Type;
import org.codehaus.xfire.aegis.type.collection.MapType;
import org.codehaus.xfire.fault.XFireFault;

/**
 * Map type that reads entries, keys and values by their local names, so a map written under
 * another namespace is still read.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class IgnoreNamespaceMapType extends MapType {

    public IgnoreNamespaceMapType(QName schemaType, Type keyType, Type valueType) {
        super(schemaType, keyType, valueType);
    }

    @Override
    public Object readObject(MessageReader reader, MessageContext context) throws XFireFault {
        Map map = instantiateMap();
        while (reader.hasMoreElementReaders()) {
            MessageReader entryReader = reader.getNextElementReader();
            // Siblings that are not entries are drained and skipped, not rejected.
            if (sameLocalName(entryReader.getName(), getEntryName())) {
                // Reset for each entry. An entry lacking a key or a value puts null for it. A key
                // seen again overwrites the earlier value, as Map.put does; a repeated key child
                // inside one entry keeps the last one.
                Object key = null;
                Object value = null;
                while (entryReader.hasMoreElementReaders()) {
                    MessageReader evReader = entryReader.getNextElementReader();
                    if (sameLocalName(evReader.getName(), getKeyName())) {
                        key = getKeyType().readObject(evReader, context);
                    } else if (sameLocalName(evReader.getName(), getValueName())) {
                        value = getValueType().readObject(evReader, context);
                    } else {
                        // Unknown children inside an entry are drained as well.
                        readToEnd(evReader);
                    }
                }
                map.put(key, value);
            } else {
                readToEnd(entryReader);
            }
        }
        return map;
    }

    private boolean sameLocalName(QName a, QName b) {
        // Namespaces are ignored. A null name on either side never matches, so that element is
        // drained.
        return a != null && b != null && a.getLocalPart().equals(b.getLocalPart());
    }

    private void readToEnd(MessageReader childReader) {
        // Recurses into each nested child so the whole subtree is consumed; the depth of recursion
        // follows the XML nesting.
        while (childReader.hasMoreElementReaders()) {
            readToEnd(childReader.getNextElementReader());
        }
    }
}
