/* Stand-in for the RPC core's per-method settings of a service: name, call type, timeout and attributes. */
package com.alipay.sofa.rpc.core.context;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodSpecial implements Serializable {

    private static final long   serialVersionUID = 1L;

    private String              name;

    private transient Method    method;

    private String              type             = "SYNC";

    private long                timeout          = -1;

    private Map<String, Object> attributes       = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the interface method these settings are for, once the service's interface is known */
    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.toUpperCase();
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
