/* Stand-in for the config-server client's subscriber of one data id in every zone. */
package com.alipay.config.client;

import com.alipay.config.client.registration.Registration;
import com.alipay.config.common.protocol.NUserDataMulti;

public interface SubscriberMulti {

    SubscriberDataObserverMulti getDataObserver();

    void setDataObserver(SubscriberDataObserverMulti observer);

    NUserDataMulti peekData();

    void reset();

    void unregister();

    boolean isEnabled();

    String getDataId();

    Registration getRegistration();
}
