/* Stand-in for the config-server client's subscriber registry. */
package com.alipay.config.client;

import com.alipay.config.client.regist.DefaultSubscriber;
import com.alipay.config.client.regist.DefaultSubscriberMulti;
import com.alipay.config.client.regist.LocalConfigServer;
import com.alipay.config.client.registration.SubscriberRegistration;

public class SubscriberRegistrar {

    public static Subscriber register(SubscriberRegistration registration) {
        // Registers only with the in-JVM LocalConfigServer, not with a remote config server as the
        // client does.
        DefaultSubscriber subscriber = new DefaultSubscriber(registration);
        subscriber.register();
        return subscriber;
    }

    public static SubscriberMulti registerMulti(SubscriberRegistration registration) {
        DefaultSubscriberMulti subscriber = new DefaultSubscriberMulti(registration);
        subscriber.register();
        return subscriber;
    }

    /** unregisters every subscriber of the data id; returns how many */
    public static int unRegister(String dataId) {
        return LocalConfigServer.getInstance().unRegisterSubscribers(dataId);
    }
}
