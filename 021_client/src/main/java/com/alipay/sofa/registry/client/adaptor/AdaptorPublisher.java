/*
 * Presents a legacy string Publisher as the registry API's Publisher, forwarding republish and
 * lifecycle calls. It also exposes the wrapped object to callers that need the legacy API
 * directly.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.regist.DefaultPublisher;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.registration.Registration;
import com.alipay.sofa.registry.client.api.Publisher;

import java.util.Arrays;

public class AdaptorPublisher implements Publisher {

    private com.alipay.config.client.Publisher<String> publisher;

    public AdaptorPublisher(com.alipay.config.client.Publisher<String> publisher) {
        this.publisher = publisher;
    }

    @Override
    public void republish(String... datas) {
        // A null array reaches here only when the caller passes null explicitly. Calling with no
        // arguments gives an empty array, which goes to publishAll as an empty list.
        if (null == datas) {
            publisher.publish(null);
        } else {
            // Arrays.asList wraps the caller's array without copying it, so the list is backed by
            // that array.
            publisher.publishAll(Arrays.asList(datas));
        }
    }

    public void reset() {
        publisher.reset();
    }

    public boolean isRegistered() {
        // Only DefaultPublisher exposes registration state. Other implementations report false.
        return publisher instanceof DefaultPublisher
                && ((DefaultPublisher) publisher).isRegisted();
    }

    public void unregister() {
        publisher.unregister();
    }

    @Override
    public String getDataId() {
        return publisher.getDataId();
    }

    @Override
    public String getGroup() {
        Registration registration = publisher.getRegistration();
        // The group is read only from a PublisherRegistration. Other registration types give null.
        if (registration instanceof PublisherRegistration) {
            return ((PublisherRegistration)registration).getGroup();
        }
        return null;
    }

    @Override
    public String getRegistId() {
        // The legacy client id serves as the API registration id.
        return publisher.getClientId();
    }

    public boolean isEnabled() {
        return publisher.isEnabled();
    }

    public long getTimestamp() {
        return publisher.getRegistration().getTimeStamp();
    }

    public com.alipay.config.client.Publisher<String> getPublisher() {
        return publisher;
    }
}
