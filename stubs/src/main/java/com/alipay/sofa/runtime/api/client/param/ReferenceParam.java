/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.client.param;

public class ReferenceParam<T> {
    private Class<T>     interfaceType;
    private String       uniqueId = "";
    private BindingParam bindingParam;
    private boolean      jvmService;
    private boolean      localFirst = true;

    public Class<T> getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(Class<T> interfaceType) {
        this.interfaceType = interfaceType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public BindingParam getBindingParam() {
        return bindingParam;
    }

    public void setBindingParam(BindingParam bindingParam) {
        this.bindingParam = bindingParam;
    }

    public boolean isJvmService() {
        return jvmService;
    }

    public void setJvmService(boolean jvmService) {
        this.jvmService = jvmService;
    }

    public boolean isLocalFirst() {
        return localFirst;
    }

    public void setLocalFirst(boolean localFirst) {
        this.localFirst = localFirst;
    }
}
