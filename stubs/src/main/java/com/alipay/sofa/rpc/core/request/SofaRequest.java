/* Stand-in for the RPC core's request: RequestBase plus target app, interface, invoke type and request properties. */
package com.alipay.sofa.rpc.core.request;

import java.util.HashMap;
import java.util.Map;

public class SofaRequest extends RequestBase {

    private static final long   serialVersionUID = 1L;

    private String              targetAppName;

    private String              interfaceName;

    private String              invokeType;

    private byte                serializeType;

    private Map<String, Object> requestProps;

    private transient Map<String, String> uniformContextHeaders;

    public String getTargetAppName() {
        return targetAppName;
    }

    public void setTargetAppName(String targetAppName) {
        this.targetAppName = targetAppName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public byte getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(byte serializeType) {
        this.serializeType = serializeType;
    }

    public Object getRequestProp(String key) {
        return requestProps == null ? null : requestProps.get(key);
    }

    public void addRequestProp(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        if (requestProps == null) {
            requestProps = new HashMap<String, Object>();
        }
        requestProps.put(key, value);
    }

    public void addRequestProps(Map<String, Object> props) {
        if (props == null || props.isEmpty()) {
            return;
        }
        if (requestProps == null) {
            requestProps = new HashMap<String, Object>();
        }
        requestProps.putAll(props);
    }

    public void removeRequestProp(String key) {
        if (requestProps != null) {
            requestProps.remove(key);
        }
    }

    public Map<String, Object> getRequestProps() {
        return requestProps;
    }

    public Map<String, String> getUniformContextHeaders() {
        return uniformContextHeaders;
    }

    public void setUniformContextHeaders(Map<String, String> uniformContextHeaders) {
        this.uniformContextHeaders = uniformContextHeaders;
    }
}
