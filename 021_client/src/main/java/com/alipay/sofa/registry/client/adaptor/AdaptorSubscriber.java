/*
 * Presents a legacy Subscriber as the registry API's Subscriber. The API observer is held by the
 * AdaptorSubscriberDataObserver installed on the wrapped subscriber, so observer access works only
 * through that holder. Peeked data is converted with DataConverter.convertUserDataMulti and the
 * client config, the same conversion the data observer applies to pushed lists. Scope, group and
 * timestamp come from the wrapped registration when one exists.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.regist.DefaultSubscriber;
import com.alipay.config.client.registration.Registration;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.adaptor.util.DataConverter;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.Subscriber;
import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.core.model.ScopeEnum;

public class AdaptorSubscriber implements Subscriber {

    private com.alipay.config.client.Subscriber subscriber;
    /**
     * Kept only to pass into data conversion.
     */
    private RegistryClientConfig config;

    public AdaptorSubscriber(com.alipay.config.client.Subscriber subscriber, RegistryClientConfig config) {
        this.subscriber = subscriber;
        this.config = config;
    }

    /**
     * Null means either that the legacy subscriber has no adaptor observer or that no API observer
     * is set inside it.
     */
    public SubscriberDataObserver getDataObserver() {
        com.alipay.config.client.SubscriberDataObserver observer = subscriber.getDataObserver();
        if (observer instanceof AdaptorSubscriberDataObserver) {
            return ((AdaptorSubscriberDataObserver) observer).getSubscriberDataObserver();
        }
        return null;
    }

    /**
     * Has no effect unless the legacy subscriber already carries an AdaptorSubscriberDataObserver.
     * It never installs one.
     */
    public void setDataObserver(SubscriberDataObserver observer) {
        com.alipay.config.client.SubscriberDataObserver subscriberDataObserver = subscriber.getDataObserver();
        if (subscriberDataObserver instanceof AdaptorSubscriberDataObserver) {
            ((AdaptorSubscriberDataObserver) subscriberDataObserver).setSubscriberDataObserver(observer);
        }
    }

    public UserData peekData() {
        // Converts whatever the legacy subscriber's peekData returns, with the client config.
        return DataConverter.convertUserDataMulti(subscriber.peekData(), config);
    }

    @Override
    public ScopeEnum getScopeEnum() {
        Registration registration = subscriber.getRegistration();
        if (registration instanceof SubscriberRegistration) {
            // The cast assumes "!scope" holds a legacy ScopeEnum. A missing attribute returns
            // null.
            com.alipay.config.common.ScopeEnum scopeEnum = (com.alipay.config.common.ScopeEnum) registration.getAttribute("!scope");
            if (null == scopeEnum) {
                return null;
            }
            // For example, a legacy idc scope is reported as dataCenter. Values other than zone
            // and idc have no API counterpart and give null.
            switch (scopeEnum) {
                case zone:
                    return ScopeEnum.zone;
                case idc:
                    return ScopeEnum.dataCenter;
                default:
                    return null;
            }
        }
        return null;
    }

    public void reset() {
        subscriber.reset();
    }

    public boolean isRegistered() {
        // Only DefaultSubscriber exposes isRegisted. Other implementations report false.
        return subscriber instanceof DefaultSubscriber
                && ((DefaultSubscriber) subscriber).isRegisted();
    }

    public void unregister() {
        subscriber.unregister();
    }

    @Override
    public String getDataId() {
        return subscriber.getDataId();
    }

    @Override
    public String getGroup() {
        // Reads the group from the "!Group" attribute. With no registration the result is null.
        return null != subscriber.getRegistration() ?
                (String) subscriber.getRegistration().getAttribute("!Group") : null;
    }

    @Override
    public String getRegistId() {
        Registration registration = subscriber.getRegistration();
        // Only registrations built as AdaptorSubscriberRegistration carry the UUID. Other types
        // give null.
        if (registration instanceof AdaptorSubscriberRegistration) {
            return ((AdaptorSubscriberRegistration)registration).getRegistUUID();
        }
        return null;
    }

    public boolean isEnabled() {
        return subscriber.isEnabled();
    }

    public long getTimestamp() {
        // No registration yields 0.
        return null != subscriber.getRegistration() ? subscriber.getRegistration().getTimeStamp() : 0;
    }
}
