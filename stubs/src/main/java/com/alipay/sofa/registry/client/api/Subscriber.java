/* Stand-in for the registry client's subscriber. */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.core.model.ScopeEnum;

public interface Subscriber extends Register {

    SubscriberDataObserver getDataObserver();

    void setDataObserver(SubscriberDataObserver observer);

    UserData peekData();

    ScopeEnum getScopeEnum();
}
