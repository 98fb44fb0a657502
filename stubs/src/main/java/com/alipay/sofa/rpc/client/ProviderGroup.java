/* Stand-in for the RPC core's named group of provider addresses. */
package com.alipay.sofa.rpc.client;

import java.util.ArrayList;
import java.util.List;

public class ProviderGroup {

    private final String       name;

    private List<ProviderInfo> providerInfos;

    public ProviderGroup(String name) {
        this(name, new ArrayList<ProviderInfo>());
    }

    public ProviderGroup(String name, List<ProviderInfo> providerInfos) {
        this.name = name;
        this.providerInfos = providerInfos == null ? new ArrayList<ProviderInfo>() : providerInfos;
    }

    public String getName() {
        return name;
    }

    public List<ProviderInfo> getProviderInfos() {
        return providerInfos;
    }

    public ProviderGroup setProviderInfos(List<ProviderInfo> providerInfos) {
        this.providerInfos = providerInfos == null ? new ArrayList<ProviderInfo>() : providerInfos;
        return this;
    }

    /**
     * Appends in place, nulls and repeats included; SOFARPC's ProviderGroup ignores null and
     * rebuilds the list without duplicates.
     */
    public ProviderGroup add(ProviderInfo providerInfo) {
        providerInfos.add(providerInfo);
        return this;
    }

    public boolean isEmpty() {
        return providerInfos.isEmpty();
    }
}
