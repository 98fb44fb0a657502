/*
 * Presents a legacy SubscriberMulti as the registry API's Subscriber. The API observer lives
 * inside the AdaptorSubscriberMultiDataObserver installed on the wrapped object, and observer get
 * and set unwrap or modify that holder. Pushed and peeked data are both converted by
 * DataConverter.convertUserDataMulti with the client config. Scope, group and timestamp are read
 * from the wrapped registration, which may be absent.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.SubscriberDataObserverMulti;
import com.alipay.config.client.SubscriberMulti;
import com.alipay.config.client.regist.DefaultSubscriberMulti;
import com.alipay.config.client.registration.Registration;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.adaptor.util.DataConverter;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.Subscriber;
import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.core.model.ScopeEnum;

public class AdaptorMultiSubscriber implements Subscriber {

    private SubscriberMulti     subscriberMulti;
    /**
     * Passed to every data conversion this adaptor performs.
     */
    private RegistryClientConfig config;

    public AdaptorMultiSubscriber(SubscriberMulti subscriberMulti, RegistryClientConfig config) {
        this.subscriberMulti = subscriberMulti;
        this.config = config;
    }

    /**
     * Returns null when the installed legacy observer is not the adaptor type, and also when the
     * adaptor holds no API observer.
     */
    public SubscriberDataObserver getDataObserver() {
        SubscriberDataObserverMulti observer = subscriberMulti.getDataObserver();
        if (observer instanceof AdaptorSubscriberMultiDataObserver) {
            return ((AdaptorSubscriberMultiDataObserver)observer).getSubscriberDataObserver();
        }
        return null;
    }

    /**
     * Only replaces the observer inside the adaptor. If the legacy object carries some other
     * observer or none, the call does nothing.
     */
    public void setDataObserver(SubscriberDataObserver observer) {
        SubscriberDataObserverMulti subscriberMultiDataObserver = subscriberMulti.getDataObserver();
        if (subscriberMultiDataObserver instanceof AdaptorSubscriberMultiDataObserver) {
            ((AdaptorSubscriberMultiDataObserver)subscriberMultiDataObserver).setSubscriberDataObserver(observer);
        }
    }

    public UserData peekData() {
        // Converts whatever the legacy subscriber returns from peekData, using the same config
        // that pushed notifications use.
        return DataConverter.convertUserDataMulti(subscriberMulti.peekData(), config);
    }


    @Override
    public ScopeEnum getScopeEnum() {
        Registration registration = subscriberMulti.getRegistration();
        if (registration instanceof SubscriberRegistration) {
            // Legacy scope is kept under the "!scope" attribute, and it must be the legacy
            // ScopeEnum type for this cast to succeed.
            com.alipay.config.common.ScopeEnum scopeEnum = (com.alipay.config.common.ScopeEnum) registration.getAttribute("!scope");
            if (null == scopeEnum) {
                return null;
            }
            // Maps legacy names to API names: zone stays zone and idc becomes dataCenter. Any
            // other legacy value, a missing attribute or a non-subscriber registration gives null.
            switch (scopeEnum) {
                case zone: return ScopeEnum.zone;
                case idc: return ScopeEnum.dataCenter;
                default:return null;
            }
        }
        return null;
    }

    public void reset() {
        subscriberMulti.reset();
    }

    public boolean isRegistered() {
        // Registration state is only visible on DefaultSubscriberMulti. Any other implementation
        // reports false.
        return subscriberMulti instanceof DefaultSubscriberMulti
                && ((DefaultSubscriberMulti) subscriberMulti).isRegisted();
    }

    public void unregister() {
        subscriberMulti.unregister();
    }

    @Override
    public String getDataId() {
        return subscriberMulti.getDataId();
    }

    @Override
    public String getGroup() {
        // The group comes from the "!Group" registration attribute. It is null when there is no
        // registration.
        return null != subscriberMulti.getRegistration() ?
                (String) subscriberMulti.getRegistration().getAttribute("!Group") : null;
    }

    @Override
    public String getRegistId() {
        Registration registration = subscriberMulti.getRegistration();
        // The UUID exists only on an AdaptorSubscriberRegistration. Other registration types give
        // null.
        if (registration instanceof AdaptorSubscriberRegistration) {
            return ((AdaptorSubscriberRegistration)registration).getRegistUUID();
        }
        return null;
    }

    public boolean isEnabled() {
        return subscriberMulti.isEnabled();
    }

    public long getTimestamp() {
        // 0 is returned when there is no registration.
        return null != subscriberMulti.getRegistration() ? subscriberMulti.getRegistration().getTimeStamp() : 0;
    }
}
