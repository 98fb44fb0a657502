/* Stand-in for the RPC core's receiver of provider updates from a registry. */
package com.alipay.sofa.rpc.listener;

import com.alipay.sofa.rpc.client.ProviderGroup;

import java.util.List;

public interface ProviderInfoListener {

    void updateProviders(ProviderGroup providerGroup);

    void updateAllProviders(List<ProviderGroup> providerGroups);
}
