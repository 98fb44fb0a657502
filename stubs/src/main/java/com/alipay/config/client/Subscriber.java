/* Stand-in for the config-server client's subscriber of one data id in its own zone. */
package com.alipay.config.client;

import com.alipay.config.client.registration.Registration;

import java.util.List;

public interface Subscriber {

    SubscriberDataObserver getDataObserver();

    void setDataObserver(SubscriberDataObserver observer);

    List<Object> peekData();

    void reset();

    void unregister();

    boolean isEnabled();

    String getDataId();

    Registration getRegistration();
}
