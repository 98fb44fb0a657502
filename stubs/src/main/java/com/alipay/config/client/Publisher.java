/* Stand-in for the config-server client's publisher of one data id. */
package com.alipay.config.client;

import com.alipay.config.client.registration.Registration;

import java.util.List;

public interface Publisher<T> {

    void publish(T data);

    void publishAll(List<T> datas);

    void reset();

    void unregister();

    String getClientId();

    String getDataId();

    Registration getRegistration();

    boolean isEnabled();
}
