/* Stand-in for the config-server client's single-zone subscriber: holds the last push and hands it to its observer. */
package com.alipay.config.client.regist;

import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.registration.Registration;
import com.alipay.config.client.registration.SubscriberRegistration;

import java.util.ArrayList;
import java.util.List;

public class DefaultSubscriber implements Subscriber {

    private final SubscriberRegistration     registration;

    private volatile SubscriberDataObserver  observer;

    private volatile List<Object>            data;

    private volatile boolean                 registed;

    public DefaultSubscriber(SubscriberRegistration registration) {
        this.registration = registration;
    }

    public void register() {
        registed = true;
        LocalConfigServer.getInstance().add(this);
    }

    void push(List<Object> items) {
        data = items == null ? new ArrayList<Object>() : new ArrayList<Object>(items);
        SubscriberDataObserver current = observer;
        // Called by LocalConfigServer under its lock, fed only by publishers in this JVM, where
        // the client gets pushes from a remote config server.
        if (current != null && registed) {
            current.handleData(getDataId(), data);
        }
    }

    @Override
    public SubscriberDataObserver getDataObserver() {
        return observer;
    }

    /** the observer gets the data held so far at once */
    @Override
    public void setDataObserver(SubscriberDataObserver observer) {
        this.observer = observer;
        if (observer != null && data != null) {
            observer.handleData(getDataId(), data);
        }
    }

    @Override
    public List<Object> peekData() {
        return data == null ? new ArrayList<Object>() : data;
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
