/* Stand-in for the registry client's subscriber registration: the observer and the scope. */
package com.alipay.sofa.registry.client.api.registration;

import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.core.model.ScopeEnum;

public class SubscriberRegistration extends BaseRegistration {

    private SubscriberDataObserver subscriberDataObserver;

    private ScopeEnum              scopeEnum;

    public SubscriberRegistration(String dataId, SubscriberDataObserver subscriberDataObserver) {
        this.dataId = dataId;
        this.subscriberDataObserver = subscriberDataObserver;
    }

    public SubscriberDataObserver getSubscriberDataObserver() {
        return subscriberDataObserver;
    }

    public void setSubscriberDataObserver(SubscriberDataObserver subscriberDataObserver) {
        this.subscriberDataObserver = subscriberDataObserver;
    }

    public ScopeEnum getScopeEnum() {
        return scopeEnum;
    }

    public void setScopeEnum(ScopeEnum scopeEnum) {
        this.scopeEnum = scopeEnum;
    }
}
