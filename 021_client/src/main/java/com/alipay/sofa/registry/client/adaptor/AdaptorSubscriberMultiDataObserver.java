/*
 * Bridges legacy multi-subscriber callbacks, which deliver NUserDataMulti, to an API
 * SubscriberDataObserver, converting with the client config. AdaptorMultiSubscriber reads and
 * replaces the inner observer through the getter and setter.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.SubscriberDataObserverMulti;
import com.alipay.config.common.protocol.NUserDataMulti;
import com.alipay.sofa.registry.client.adaptor.util.DataConverter;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;

public class AdaptorSubscriberMultiDataObserver implements SubscriberDataObserverMulti{


    private SubscriberDataObserver subscriberDataObserver;

    private RegistryClientConfig config;

    public AdaptorSubscriberMultiDataObserver(SubscriberDataObserver subscriberDataObserver, RegistryClientConfig config) {
        this.subscriberDataObserver = subscriberDataObserver;
        this.config = config;
    }

    public void handleData(String dataId, NUserDataMulti data) {
        // Notifications are dropped while no API observer is set.
        if (null == subscriberDataObserver) {
            return;
        }
        // This is the same conversion that AdaptorMultiSubscriber.peekData applies, so pushed and
        // peeked data are converted alike.
        UserData userData = DataConverter.convertUserDataMulti(data, config);
        subscriberDataObserver.handleData(dataId, userData);
    }

    public SubscriberDataObserver getSubscriberDataObserver() {
        return subscriberDataObserver;
    }

    public void setSubscriberDataObserver(SubscriberDataObserver subscriberDataObserver) {
        this.subscriberDataObserver = subscriberDataObserver;
    }
}
