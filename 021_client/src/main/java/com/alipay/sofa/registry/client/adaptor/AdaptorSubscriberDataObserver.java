/*
 * Bridges legacy subscriber callbacks, which deliver a raw object list, to an API
 * SubscriberDataObserver that expects UserData. The inner observer can be replaced at any time
 * through the setter, which AdaptorSubscriber uses.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.sofa.registry.client.adaptor.util.DataConverter;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;

import java.util.List;

public class AdaptorSubscriberDataObserver implements SubscriberDataObserver {

    private com.alipay.sofa.registry.client.api.SubscriberDataObserver subscriberDataObserver;

    private RegistryClientConfig config;

    public AdaptorSubscriberDataObserver(com.alipay.sofa.registry.client.api.SubscriberDataObserver subscriberDataObserver, RegistryClientConfig config) {
        this.subscriberDataObserver = subscriberDataObserver;
        this.config = config;
    }

    public void handleData(String dataId, List<Object> data) {
        // Without an API observer the notification is discarded.
        if (null == subscriberDataObserver) {
            return;
        }
        // Uses the same converter and config as AdaptorSubscriber.peekData, so pushed and peeked
        // data are converted alike.
        subscriberDataObserver.handleData(dataId, DataConverter.convertUserDataMulti(data, config));
    }

    public com.alipay.sofa.registry.client.api.SubscriberDataObserver getSubscriberDataObserver() {
        return subscriberDataObserver;
    }

    public void setSubscriberDataObserver(com.alipay.sofa.registry.client.api.SubscriberDataObserver subscriberDataObserver) {
        this.subscriberDataObserver = subscriberDataObserver;
    }
}
