/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.client.param;

import java.util.ArrayList;
import java.util.List;

public class ServiceParam {
    private Class<?>           interfaceType;
    private Object             instance;
    private String             uniqueId      = "";
    private List<BindingParam> bindingParams = new ArrayList<BindingParam>();

    public Class<?> getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(Class<?> interfaceType) {
        this.interfaceType = interfaceType;
    }

    public Object getInstance() {
        return instance;
    }

    public void setInstance(Object instance) {
        this.instance = instance;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public List<BindingParam> getBindingParams() {
        return bindingParams;
    }

    public void setBindingParams(List<BindingParam> bindingParams) {
        this.bindingParams = bindingParams;
    }

    public void addBindingParam(BindingParam bindingParam) {
        bindingParams.add(bindingParam);
    }
}
