/* Stand-in for the config-server client's multi-zone subscriber: holds the last push and hands it to its observer. */
package com.alipay.config.client.regist;

import com.alipay.config.client.SubscriberDataObserverMulti;
import com.alipay.config.client.SubscriberMulti;
import com.alipay.config.client.registration.Registration;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.common.protocol.NUserDataMulti;

public class DefaultSubscriberMulti implements SubscriberMulti {

    private final SubscriberRegistration         registration;

    private volatile SubscriberDataObserverMulti observer;

    private volatile NUserDataMulti              data;

    private volatile boolean                     registed;

    public DefaultSubscriberMulti(SubscriberRegistration registration) {
        this.registration = registration;
    }

    public void register() {
        registed = true;
        LocalConfigServer.getInstance().add(this);
    }

    void push(NUserDataMulti items) {
        data = items;
        SubscriberDataObserverMulti current = observer;
        // Called by LocalConfigServer under its lock with every zone's items from this JVM's
        // publishers, where the client gets them from a remote config server.
        if (current != null && registed) {
            current.handleData(getDataId(), data);
        }
    }

    @Override
    public SubscriberDataObserverMulti getDataObserver() {
        return observer;
    }

    /** the observer gets the data held so far at once */
    @Override
    public void setDataObserver(SubscriberDataObserverMulti observer) {
        this.observer = observer;
        if (observer != null && data != null) {
            observer.handleData(getDataId(), data);
        }
    }

    @Override
    public NUserDataMulti peekData() {
        return data == null ? new NUserDataMulti(null) : data;
    }

    @Override
    public void reset() {
        setDataObserver(observer);
    }

    @Override
    public void unregister() {
        if (registed) {
            registed = false;
            LocalConfigServer.getInstance().remove(this);
        }
    }

    public boolean isRegisted() {
        return registed;
    }

    @Override
    public boolean isEnabled() {
        return registed;
    }

    @Override
    public String getDataId() {
        return registration.getDataId();
    }

    @Override
    public Registration getRegistration() {
        return registration;
    }
}
