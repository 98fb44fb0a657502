/* Stand-in for the config-server client's publisher registry. */
package com.alipay.config.client;

import com.alipay.config.client.regist.DefaultPublisher;
import com.alipay.config.client.regist.LocalConfigServer;
import com.alipay.config.client.registration.PublisherRegistration;

public class PublisherRegistrar {

    public static <T> Publisher<T> register(PublisherRegistration<T> registration) {
        DefaultPublisher<T> publisher = new DefaultPublisher<T>(registration);
        publisher.register();
        return publisher;
    }

    /** unregisters every publisher of the data id; returns how many */
    public static int unRegister(String dataId) {
        return LocalConfigServer.getInstance().unRegisterPublishers(dataId);
    }
}
