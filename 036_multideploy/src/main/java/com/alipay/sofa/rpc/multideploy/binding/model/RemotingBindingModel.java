/*
 * Holds one consumer reference registered by an application: its names, version, service metadata
 * and the RemotingBinding that attaches it to a provider. Models move between an application's
 * unbound list and its bound map. Equality compares only the application and interface names, so
 * list operations that use equals treat versions of the same interface as one entry.
 */
package com.alipay.sofa.rpc.multideploy.binding.model;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBinding;

import java.lang.reflect.Proxy;

public class RemotingBindingModel {

    private String                              appName;

    private String                              interfaceName;

    private String                              version;

    private ServiceMetadata                     metadata;

    private com.alipay.sofa.rpc.multideploy.binding.RemotingBinding binding;

    private String                              remotingBindingKey;

    public RemotingBindingModel(String appName, String interfaceName, String version,
                                RemotingBinding binding, ServiceMetadata metadata) {
        this.appName = appName;
        this.interfaceName = interfaceName;
        this.version = version;
        this.binding = binding;
        this.metadata = metadata;
        // For example, app "a" with interface "com.Foo:1.0" yields the key "a:com.Foo:1.0".
        remotingBindingKey = appName + ":" + interfaceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public boolean isLocalFirst() {
        // True only if the "localFirst" property parses as true (case-insensitive "true"; a
        // missing property gives false) and the metadata target is not a java.lang.reflect.Proxy
        // instance.
        return Boolean.parseBoolean(metadata.getProperty("localFirst")) && !(metadata.getTarget() instanceof Proxy);
    }

    public ServiceMetadata getServiceMetadata() {
        return metadata;
    }

    public String getVersion() {
        return version;
    }

    public RemotingBinding getBinding() {
        return binding;
    }

    public String getRemotingBindingKey() {
        return remotingBindingKey;
    }

    /**
     * The key can be replaced after construction; equals and hashCode never read it.
     */
    public void setRemotingBindingKey(String remotingBindingKey) {
        this.remotingBindingKey = remotingBindingKey;
    }

    @Override
    public int hashCode() {
        // This equality is what makes unbindings.removeAll in updateBinding drop every unbound
        // record with the same application and interface name.
        return appName.hashCode() + interfaceName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RemotingBindingModel)) {
            return false;
        }
        RemotingBindingModel model = (RemotingBindingModel) obj;
        if (!model.getAppName().equals(appName)) {
            return false;
        }
        if (!model.getInterfaceName().equals(interfaceName)) {
            return false;
        }
        return true;
    }
}
