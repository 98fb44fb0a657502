/* Stand-in for the generic Hessian object: an object read without its class, as its type name and its fields. */
package com.alipay.hessian.generic.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GenericObject implements Serializable {

    private static final long         serialVersionUID = 1L;

    private final String              type;
    private final Map<String, Object> fields           = new LinkedHashMap<String, Object>();

    public GenericObject(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void putField(String name, Object value) {
        fields.put(name, value);
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }
}
