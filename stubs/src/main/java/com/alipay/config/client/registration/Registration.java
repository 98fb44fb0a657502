/* Stand-in for the config-server client's registration: a name, the data id and attributes ("!Group", "!scope",
 * "!zone", ...), with a unique id and the time it was made. */
package com.alipay.config.client.registration;

import com.alipay.config.common.ScopeEnum;
import com.alipay.config.common.protocol.ElementType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Registration {

    private final String              name;

    private final String              dataId;

    private final String              registUUID      = UUID.randomUUID().toString();

    private final long                timeStamp       = System.currentTimeMillis();

    private final Map<String, Object> attributes      = new ConcurrentHashMap<String, Object>();

    private final Map<String, Object> localAttributes = new ConcurrentHashMap<String, Object>();

    private ElementType               elementType;

    protected Registration(String name, String dataId) {
        this.name = name;
        this.dataId = dataId;
        String zone = System.getProperty("com.alipay.ldc.zone");
        setAttribute("!zone", zone == null || zone.isEmpty() ? "DEFAULT_ZONE" : zone);
    }

    public String getName() {
        return name;
    }

    public String getDataId() {
        return dataId;
    }

    public String getRegistUUID() {
        return registUUID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public Object getLocalAttribute(String key) {
        return localAttributes.get(key);
    }

    public void setLocalAttribute(String key, Object value) {
        if (value == null) {
            localAttributes.remove(key);
        } else {
            localAttributes.put(key, value);
        }
    }

    public String getGroup() {
        return (String) getAttribute("!Group");
    }

    public void setGroup(String group) {
        setAttribute("!Group", group);
    }

    public String getAppName() {
        return (String) getAttribute("!AppName");
    }

    public void setAppName(String appName) {
        setAttribute("!AppName", appName);
    }

    public void setInstanceId(String instanceId) {
        setAttribute("!InstanceId", instanceId);
    }

    public void setAccessKey(String accessKey) {
        setAttribute("!AccessKey", accessKey);
    }

    public void setSecretKey(String secretKey) {
        setLocalAttribute("!SecretKey", secretKey);
    }

    public ScopeEnum getScope() {
        return (ScopeEnum) getAttribute("!scope");
    }

    public void setScope(ScopeEnum scope) {
        setAttribute("!scope", scope);
    }

    public ElementType getElementType() {
        return elementType;
    }

    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    /** the zone the registration was made in */
    public String getZone() {
        return (String) getAttribute("!zone");
    }
}
