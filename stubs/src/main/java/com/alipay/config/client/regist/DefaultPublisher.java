/* Stand-in for the config-server client's publisher: its items are stored on the local config server. */
package com.alipay.config.client.regist;

import com.alipay.config.client.Publisher;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.registration.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultPublisher<T> implements Publisher<T> {

    private final PublisherRegistration<T> registration;

    private final List<Object>             data = new CopyOnWriteArrayList<Object>();

    private volatile boolean               registed;

    public DefaultPublisher(PublisherRegistration<T> registration) {
        this.registration = registration;
    }

    public void register() {
        registed = true;
        LocalConfigServer.getInstance().add(this);
    }

    List<Object> getData() {
        return new ArrayList<Object>(data);
    }

    /** adds one item; null takes all items back */
    @Override
    public void publish(T datum) {
        if (datum == null) {
            data.clear();
        } else if (!data.contains(datum)) {
            data.add(datum);
        }
        // Subscribers in this JVM get the new data at once on this thread; the client sends it to
        // a config server instead.
        LocalConfigServer.getInstance().changed(getDataId());
    }

    /** replaces all items */
    @Override
    public void publishAll(List<T> datas) {
        data.clear();
        if (datas != null) {
            for (T datum : datas) {
                if (datum != null) {
                    data.add(datum);
                }
            }
        }
        LocalConfigServer.getInstance().changed(getDataId());
    }

    @Override
    public void reset() {
        LocalConfigServer.getInstance().changed(getDataId());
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
    public String getClientId() {
        return registration.getRegistUUID();
    }

    @Override
    public String getDataId() {
        return registration.getDataId();
    }

    @Override
    public Registration getRegistration() {
        return registration;
    }

    @Override
    public boolean isEnabled() {
        return registed;
    }
}
