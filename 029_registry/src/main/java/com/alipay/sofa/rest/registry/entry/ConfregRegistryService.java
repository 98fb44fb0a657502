/*
 * Bridges the registry to a config client: register publishes each Data item as its URL string
 * under a publisher whose id is "SOFA-CLUSTER:" plus the key name. subscribe registers an
 * idc-scoped subscriber for the same kind of id and attaches an observer that parses pushed URL
 * strings per zone back into Data and passes them to a SubscribeCallback. An instance id read from
 * a system property and an application name, when present, are set on both kinds of registration.
 * A second subscription for a key already seen gets repeatNotify instead of a new registration.
 */
package com.alipay.sofa.rest.registry.entry;

import com.alipay.config.client.Publisher;
import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.SubscriberDataObserverMulti;
import com.alipay.config.client.SubscriberMulti;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.common.ScopeEnum;
import com.alipay.config.common.protocol.NUserDataMulti;
import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.common.event.EventProcessService;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.event.ServicePublishedEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfregRegistryService implements RegistryConstant,RegistryService {

    private final static Logger logger  = LoggerFactory.getLogger(ConfregRegistryService.class);

    /**
     * Starts empty, so the first register or subscribe reads the system property. If the property
     * is absent it stays null and is read again on the next call, because isNullOrEmpty treats
     * null and empty alike.
     */
    private String dsrInstanceIdName = "";
    /**
     * Records each subscriber id already registered so that repeat subscriptions can be
     * recognised.
     */
    private final Map<String, SubscriberRegistration> subscribers = new ConcurrentHashMap<String, SubscriberRegistration>();
    private EventProcessService eventProcessService;
    private SubscribeCallback   defaultSubscribeCallback;

    @Inject(optional = true)
    public void setEventProcessService(EventProcessService eventProcessService) {
        this.eventProcessService = eventProcessService;
    }

    @Inject(optional = true)
    public void setSubscribeCallback(SubscribeCallback subscribeCallback) {
        this.defaultSubscribeCallback = subscribeCallback;
    }

    public ConfregRegistryService() { }

    /**
     * For a key named "order" the publisher and subscriber id is "SOFA-CLUSTER:order", while the
     * data id is just "order".
     */
    public String getPublisherName() {
        return "SOFA-CLUSTER:";
    }

    @Override
    public void register(String appName, Key key, Data... datas) {
        // A null array registers nothing, while an empty array still registers a publisher but
        // publishes nothing.
        if (datas == null) {
            return;
        }
        String csPublisherId = getPublisherName() + key.name();
        PublisherRegistration<String> cs_registration = new PublisherRegistration<String>(
                csPublisherId, key.name());
        if(!Strings.isNullOrEmpty(appName)){
            cs_registration.setAppName(appName);
        }
        if (Strings.isNullOrEmpty(this.dsrInstanceIdName)) {
            this.dsrInstanceIdName = System.getProperty("com.alipay.instanceid");
        }

        if (!Strings.isNullOrEmpty(this.dsrInstanceIdName)) {
            cs_registration.setInstanceId(this.dsrInstanceIdName);
        }

        Publisher<String> cs_publisher = PublisherRegistrar.register(cs_registration);
        // Each item gets its own publish call, followed right away by a ServicePublishedEvent when
        // an event service is injected.
        for (Data data : datas) {
            cs_publisher.publish(data.toUrl().toString());
            logger.info("service publish:" + key + data);
            firePublished(data);
        }
    }

    private void firePublished(Data data){
        if (eventProcessService != null) {
            eventProcessService.fire(new ServicePublishedEvent(data));
        }
    }

    @Override
    public void unregister(String appName, Key taskServiceName) {
        PublisherRegistrar.unRegister(taskServiceName.name());
    }

    @Override
    public void subscribe(String appName, Key name) {
        // Without an injected default callback this throws IllegalStateException instead of
        // registering.
        Preconditions.checkState(defaultSubscribeCallback != null);
        subscribe(appName, name, defaultSubscribeCallback);
    }

    /**
     * Synchronized so that the duplicate check and the later put happen as one step for concurrent
     * callers. The id is recorded only after registerMulti and notify return, so if either throws,
     * a later call tries again.
     */
    @Override
    public synchronized void subscribe(String appName, Key key,
            SubscribeCallback callback) {
        String cs_subscriberId = getPublisherName() + key.name();
        if (this.subscribers.containsKey(cs_subscriberId)) {
            callback.repeatNotify();
            return;
        }
        SubscriberRegistration cs_registration = new SubscriberRegistration(cs_subscriberId, key.name());
        if(!Strings.isNullOrEmpty(appName)){
            cs_registration.setAppName(appName);
        }
        cs_registration.setScope(ScopeEnum.idc);
        if (Strings.isNullOrEmpty(this.dsrInstanceIdName)) {
            this.dsrInstanceIdName = System.getProperty("com.alipay.instanceid");
        }

        if (!Strings.isNullOrEmpty(this.dsrInstanceIdName)) {
            cs_registration.setInstanceId(this.dsrInstanceIdName);
        }

        SubscriberMulti cs_subscriber = SubscriberRegistrar.registerMulti(cs_registration);
        logger.info("service subscribe:" + key);
        notify(cs_subscriber, callback);
        this.subscribers.put(cs_subscriberId, cs_registration);
    }

    /**
     * Builds a fresh zone-to-Data map on every push. A null push or a push without zone data gives
     * the callback an empty map. Non-String entries are skipped, and a zone with no usable strings
     * maps to an empty list. A malformed URL aborts the whole push with a RuntimeException before
     * the callback runs.
     */
    private static void notify(SubscriberMulti cs_subscriber, final SubscribeCallback callback) {
        cs_subscriber.setDataObserver(new SubscriberDataObserverMulti() {
            public void handleData(String dataId, NUserDataMulti data) {
                Map<String, List<Data>> tempZoneDataListMap = new HashMap<String,  List<ConfregRegistryService.Data>>();
                if (null != data && null != data.getZoneData()) {
                    Map<String, List<Object>> zoneData = data.getZoneData();
                    for (Map.Entry<String, List<Object>> entry : zoneData.entrySet()) {
                        String zone = entry.getKey();
                        List<Object> receiveDataList = entry.getValue();
                        List<Data> urls = new ArrayList<Data>();
                        for (Object datum : receiveDataList) {
                            if (datum instanceof String) {
                                try {
                                    urls.add(Data.fromUrl(new URL((String) datum)));
                                } catch (MalformedURLException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        tempZoneDataListMap.put(zone ,urls);
                    }
                }
                if (logger.isInfoEnabled())
                    logger.info("[receive] dataId: " + dataId + " values: " + tempZoneDataListMap);
                callback.notify(dataId, tempZoneDataListMap);
            }
        });
    }

    @Override
    public void unsubscribe(String appName, ConfregRegistryService.Key taskServiceName) {

    }

    @Override
    public List<Node> lookup(URL url) {
        return null;
    }
}
