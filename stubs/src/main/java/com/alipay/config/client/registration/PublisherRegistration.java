/* Stand-in for the config-server client's publisher registration. */
package com.alipay.config.client.registration;

public class PublisherRegistration<T> extends Registration {

    public PublisherRegistration(String name, String dataId) {
        super(name, dataId);
    }
}
