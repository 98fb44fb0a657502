/* Stand-in for the RPC core's description of one service or reference: identity, interface, target, properties,
 * the protocols it is exported or imported over, and per-method settings. */
package com.alipay.sofa.rpc.core.context;

import com.alipay.sofa.rpc.core.filter.RpcFilterChain;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ServiceMetadata implements Serializable {

    private static final long                        serialVersionUID          = 1L;

    private String                                   name;

    private String                                   id;

    private String                                   interfaceName;

    private transient Class<?>                       ifClazz;

    private final String                             uuid                      = UUID.randomUUID().toString();

    private String                                   appName;

    private transient ClassLoader                    appClassLoader;

    private String                                   uniqueId;

    private String                                   group;

    private String                                   testUrl;

    private transient Object                         target;

    private transient Object                         callbackHandler;

    private long                                     clientTimeout             = 3000;

    private long                                     addressWaitTime;

    private final Map<String, String>                properties                = new ConcurrentHashMap<String, String>();

    private final Properties                         serviceProperties         = new Properties();

    private final Map<String, Properties>            exporters                 = new ConcurrentHashMap<String, Properties>();

    private final Map<String, Properties>            importers                 = new ConcurrentHashMap<String, Properties>();

    protected final Map<String, MethodSpecial>       methodSpecialMap          = new ConcurrentHashMap<String, MethodSpecial>();

    protected transient CountDownLatch               addressWaitCountDownLatch = new CountDownLatch(1);

    private transient RpcFilterChain                 rpcFilterChain;

    private transient List<RpcRegistry>              rpcRegistries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Class<?> getIfClazz() {
        return ifClazz;
    }

    public void setIfClazz(Class<?> ifClazz) {
        this.ifClazz = ifClazz;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAppName() {
        return appName;
    }

    /** also the "app_name" of the service properties, which the WS proxies are kept by */
    public void setAppName(String appName) {
        this.appName = appName;
        if (appName != null) {
            serviceProperties.setProperty("app_name", appName);
        }
    }

    public ClassLoader getAppClassLoader() {
        return appClassLoader;
    }

    public void setAppClassLoader(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    /** interface name, and the unique id after a colon when there is one */
    public String getUniqueName() {
        return uniqueId == null || uniqueId.isEmpty() ? interfaceName : interfaceName + ":" + uniqueId;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public long getClientTimeout() {
        return clientTimeout;
    }

    public void setClientTimeout(long clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    public long getAddressWaitTime() {
        return addressWaitTime;
    }

    public void setAddressWaitTime(long addressWaitTime) {
        this.addressWaitTime = addressWaitTime;
    }

    public CountDownLatch getAddressWaitCountDownLatch() {
        return addressWaitCountDownLatch;
    }

    public String getProperty(String key) {
        return key == null ? null : properties.get(key);
    }

    public void addProperty(String key, String value) {
        if (key != null && value != null) {
            properties.put(key, value);
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Properties getServiceProperties() {
        return serviceProperties;
    }

    public Map<String, Properties> getExporters() {
        return exporters;
    }

    public void addExporter(String protocol, Properties props) {
        exporters.put(protocol.toUpperCase(), props);
    }

    public Map<String, Properties> getImporters() {
        return importers;
    }

    public void addImporter(String protocol, Properties props) {
        importers.put(protocol.toUpperCase(), props);
    }

    /** the port a protocol is exported on, from its "port" property; -1 when not set */
    public int getPublishPort(String protocol) {
        Properties props = exporters.get(protocol.toUpperCase());
        String port = props == null ? null : props.getProperty("port");
        return port == null || port.isEmpty() ? -1 : Integer.parseInt(port.trim());
    }

    public void addMethodSpecial(MethodSpecial methodSpecial) {
        methodSpecialMap.put(methodSpecial.getName(), methodSpecial);
    }

    public MethodSpecial getMethodSpecial(String methodName) {
        return methodName == null ? null : methodSpecialMap.get(methodName);
    }

    public Map<String, MethodSpecial> getMethodSpecials() {
        return methodSpecialMap;
    }

    public boolean isAsyncMethod(String methodName) {
        return getMethodSpecial(methodName) instanceof AsyncMethodSpecial;
    }

    public AsyncMethodSpecial getAsyncMethodSpecial(String methodName) {
        MethodSpecial special = getMethodSpecial(methodName);
        if (special != null && special.getMethod() == null && ifClazz != null) {
            for (Method method : ifClazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    special.setMethod(method);
                    break;
                }
            }
        }
        return special instanceof AsyncMethodSpecial ? (AsyncMethodSpecial) special : null;
    }

    /** the method's own timeout when set, else the service's client timeout */
    public long getMethodClientTimeout(String methodName) {
        MethodSpecial special = getMethodSpecial(methodName);
        if (special != null && special.getTimeout() > 0) {
            return special.getTimeout();
        }
        return clientTimeout;
    }

    public RpcFilterChain getRpcFilterChain() {
        return rpcFilterChain;
    }

    public void setRpcFilterChain(RpcFilterChain rpcFilterChain) {
        this.rpcFilterChain = rpcFilterChain;
    }

    public List<RpcRegistry> getRpcRegistries() {
        return rpcRegistries;
    }

    public void setRpcRegistries(List<RpcRegistry> rpcRegistries) {
        this.rpcRegistries = rpcRegistries;
    }

    /** A generic service is called without its interface classes (GenericContext). */
    private boolean generic;

    public boolean isGeneric() {
        return generic;
    }

    public void setGeneric(boolean generic) {
        this.generic = generic;
    }
}
