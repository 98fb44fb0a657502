/* Stand-in for the registry client's receiver of a subscription's data. */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.model.UserData;

public interface SubscriberDataObserver {

    void handleData(String dataId, UserData data);
}
