/* Stand-in for the config server that the config-server client talks to: kept in this JVM, it stores what each
 * publisher published under its data id and zone, and pushes the current data to every subscriber of that data id
 * (single-zone subscribers get their own zone's items, multi-zone ones every zone's). */
package com.alipay.config.client.regist;

import com.alipay.config.common.protocol.NUserDataMulti;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalConfigServer {

    private static final LocalConfigServer                     INSTANCE    = new LocalConfigServer();

    private final Map<String, List<DefaultPublisher<?>>>       publishers  = new LinkedHashMap<String, List<DefaultPublisher<?>>>();

    private final Map<String, List<DefaultSubscriber>>         subscribers = new LinkedHashMap<String, List<DefaultSubscriber>>();

    private final Map<String, List<DefaultSubscriberMulti>>    multis      = new LinkedHashMap<String, List<DefaultSubscriberMulti>>();

    public static LocalConfigServer getInstance() {
        return INSTANCE;
    }

    private static <V> List<V> list(Map<String, List<V>> map, String dataId) {
        List<V> list = map.get(dataId);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(dataId, list);
        }
        return list;
    }

    synchronized void add(DefaultPublisher<?> publisher) {
        list(publishers, publisher.getDataId()).add(publisher);
    }

    synchronized void add(DefaultSubscriber subscriber) {
        list(subscribers, subscriber.getDataId()).add(subscriber);
        subscriber.push(zoneData(subscriber.getDataId()).get(subscriber.getRegistration().getZone()));
    }

    synchronized void add(DefaultSubscriberMulti subscriber) {
        list(multis, subscriber.getDataId()).add(subscriber);
        subscriber.push(new NUserDataMulti(zoneData(subscriber.getDataId())));
    }

    synchronized void remove(DefaultPublisher<?> publisher) {
        if (list(publishers, publisher.getDataId()).remove(publisher)) {
            changed(publisher.getDataId());
        }
    }

    synchronized void remove(DefaultSubscriber subscriber) {
        list(subscribers, subscriber.getDataId()).remove(subscriber);
    }

    synchronized void remove(DefaultSubscriberMulti subscriber) {
        list(multis, subscriber.getDataId()).remove(subscriber);
    }

    /** removes every publisher of a data id; returns how many */
    public synchronized int unRegisterPublishers(String dataId) {
        List<DefaultPublisher<?>> list = new ArrayList<DefaultPublisher<?>>(list(publishers, dataId));
        for (DefaultPublisher<?> publisher : list) {
            publisher.unregister();
        }
        return list.size();
    }

    /** removes every subscriber of a data id; returns how many */
    public synchronized int unRegisterSubscribers(String dataId) {
        List<DefaultSubscriber> single = new ArrayList<DefaultSubscriber>(list(subscribers, dataId));
        List<DefaultSubscriberMulti> multi = new ArrayList<DefaultSubscriberMulti>(list(multis, dataId));
        for (DefaultSubscriber subscriber : single) {
            subscriber.unregister();
        }
        for (DefaultSubscriberMulti subscriber : multi) {
            subscriber.unregister();
        }
        return single.size() + multi.size();
    }

    /** zone to the items the publishers of that zone published */
    public synchronized Map<String, List<Object>> zoneData(String dataId) {
        Map<String, List<Object>> zoneData = new LinkedHashMap<String, List<Object>>();
        for (DefaultPublisher<?> publisher : list(publishers, dataId)) {
            list(zoneData, publisher.getRegistration().getZone()).addAll(publisher.getData());
        }
        return zoneData;
    }

    synchronized void changed(String dataId) {
        Map<String, List<Object>> zoneData = zoneData(dataId);
        for (DefaultSubscriber subscriber : new ArrayList<DefaultSubscriber>(list(subscribers, dataId))) {
            subscriber.push(zoneData.get(subscriber.getRegistration().getZone()));
        }
        for (DefaultSubscriberMulti subscriber : new ArrayList<DefaultSubscriberMulti>(list(multis, dataId))) {
            subscriber.push(new NUserDataMulti(zoneData));
        }
    }
}
