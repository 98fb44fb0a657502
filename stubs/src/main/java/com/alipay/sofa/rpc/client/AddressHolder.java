/* Stand-in for the RPC core's holder of a reference's provider addresses, by group. */
package com.alipay.sofa.rpc.client;

import com.alipay.sofa.rpc.listener.ProviderInfoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AddressHolder implements ProviderInfoListener {

    private final Map<String, ProviderGroup> groups = new ConcurrentHashMap<String, ProviderGroup>();

    /** a copy of the group's addresses; null when there is no such group */
    public List<ProviderInfo> getProviderInfos(String groupName) {
        ProviderGroup group = groups.get(groupName);
        return group == null ? null : new ArrayList<ProviderInfo>(group.getProviderInfos());
    }

    public List<ProviderGroup> getProviderGroups() {
        return new ArrayList<ProviderGroup>(groups.values());
    }

    public ProviderGroup getProviderGroup(String groupName) {
        return groups.get(groupName);
    }

    @Override
    public void updateProviders(ProviderGroup providerGroup) {
        groups.put(providerGroup.getName(), providerGroup);
    }

    @Override
    public void updateAllProviders(List<ProviderGroup> providerGroups) {
        groups.clear();
        for (ProviderGroup group : providerGroups) {
            updateProviders(group);
        }
    }

    public boolean isEmpty() {
        for (ProviderGroup group : groups.values()) {
            if (!group.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
