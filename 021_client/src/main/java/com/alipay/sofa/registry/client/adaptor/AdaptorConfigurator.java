/*
 * Presents a legacy config-client Subscriber as the registry API's Configurator, forwarding
 * lifecycle calls and converting data on the way out. The API observer is not stored here. It
 * lives inside the AdaptorConfiguratorDataObserver installed on the wrapped subscriber, so
 * observer get and set both go through that holder. Group and timestamp are read from the wrapped
 * subscriber's registration, which may be absent.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.regist.DefaultSubscriber;
import com.alipay.config.client.registration.Registration;
import com.alipay.sofa.registry.client.adaptor.util.DataConverter;
import com.alipay.sofa.registry.client.api.ConfigDataObserver;
import com.alipay.sofa.registry.client.api.Configurator;
import com.alipay.sofa.registry.client.api.model.ConfigData;

public class AdaptorConfigurator implements Configurator {

    private Subscriber subscriber;

    public AdaptorConfigurator(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    /**
     * Unwraps the API observer. Returns null when the legacy subscriber carries no adaptor
     * observer.
     */
    public ConfigDataObserver getDataObserver() {
        SubscriberDataObserver observer = subscriber.getDataObserver();
        if (observer instanceof AdaptorConfiguratorDataObserver) {
            return ((AdaptorConfiguratorDataObserver)observer).getConfigDataObserver();
        }
        return null;
    }

    /**
     * Swaps only the inner observer of an adaptor that is already installed and never installs a
     * new legacy observer, so the call has no effect when none is present.
     */
    public void setDataObserver(ConfigDataObserver observer) {
        SubscriberDataObserver subscriberDataObserver = subscriber.getDataObserver();
        if (subscriberDataObserver instanceof AdaptorConfiguratorDataObserver) {
            ((AdaptorConfiguratorDataObserver)subscriberDataObserver).setConfigDataObserver(observer);
        }
    }

    public ConfigData peekData() {
        return DataConverter.convertConfigData(subscriber.peekData());
    }

    public void reset() {
        subscriber.reset();
    }

    /**
     * False for any wrapped type other than DefaultSubscriber, since only that type exposes
     * isRegisted.
     */
    public boolean isRegistered() {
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
        // The group is stored as the "!Group" attribute of the registration. With no registration
        // the result is null.
        return null != subscriber.getRegistration() ?
                (String) subscriber.getRegistration().getAttribute("!Group") : null;
    }

    @Override
    public String getRegistId() {
        // Only an AdaptorSubscriberRegistration carries the UUID. Any other registration type
        // gives null.
        Registration registration = subscriber.getRegistration();
        if (registration instanceof AdaptorSubscriberRegistration) {
            return ((AdaptorSubscriberRegistration)registration).getRegistUUID();
        }
        return null;
    }

    public boolean isEnabled() {
        return subscriber.isEnabled();
    }

    public long getTimestamp() {
        // 0 is reported when the subscriber has no registration.
        return null != subscriber.getRegistration() ? subscriber.getRegistration().getTimeStamp() : 0;
    }
}
