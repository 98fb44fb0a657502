/*
 * Holds a provider published by one application: its interface name, class, version and the proxy
 * that consumers in other applications are bound to. Only the constructor sets the fields. Two
 * models count as the same provider when their application and interface names match.
 */
package com.alipay.sofa.rpc.multideploy.binding.model;

public class ProviderBindingModel {

    private String   appName;

    private String   interfaceName;

    private Class<?> javaClass;

    private String   version;

    private Object   proxy;

    public ProviderBindingModel(String appName, String interfaceName, Class<?> javaClass, String version, Object proxy) {
        this.appName = appName;
        this.interfaceName = interfaceName;
        this.javaClass = javaClass;
        this.version = version;
        this.proxy = proxy;
    }

    public String getAppName() {
        return appName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public String getVersion() {
        return version;
    }

    public Object getProxy() {
        return proxy;
    }

    @Override
    public int hashCode() {
        // Uses only the two fields that equals compares, so equal models hash alike. Version,
        // class and proxy are ignored.
        return appName.hashCode() + interfaceName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument or one of another type fails this instanceof check and yields false.
        if (!(obj instanceof ProviderBindingModel)) {
            return false;
        }
        ProviderBindingModel model = (ProviderBindingModel) obj;
        if (!model.getAppName().equals(appName)) {
            return false;
        }
        if (!model.getInterfaceName().equals(interfaceName)) {
            return false;
        }
        return true;
    }
}
