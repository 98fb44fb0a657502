/*
 * Registers a config-client subscriber for each service once it is subscribed in the registry, and
 * feeds the zone data it receives into the registry's SubscribeCallback. The subscriber ID is
 * "SofaSubscriber-" plus the service name, scoped to idc, with app name and group applied only
 * when non-empty. The before hooks and afterPublish do nothing.
 */
package com.alipay.sofa.rpc.hookservice;

import com.alipay.config.client.SubscriberDataObserverMulti;
import com.alipay.config.client.SubscriberMulti;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.common.ScopeEnum;
import com.alipay.config.common.protocol.NUserDataMulti;
import com.alipay.sofa.rpc.registry.RegistryServiceHook;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LdcRegistryServiceHook implements RegistryServiceHook {

    /**
     * Prefix of the subscriber ID; for service "a.b.C" the ID is "SofaSubscriber-a.b.C".
     */
    private static final String SUBSCRIBER_PREFIX     = "SofaSubscriber-";

    public void beforePublish(String appName, String serviceName, String serviceData,String group) {

    }

    public void afterPublish(String appName, String serviceName, String serviceData,String group) {

    }

    public void beforeSubscribe(String appName, String serviceName, SubscribeCallback callback, String group) {

    }

    public void afterSubscribe(String appName, String serviceName, final SubscribeCallback callback, String group) {
        String cs_subscriberId = SUBSCRIBER_PREFIX + serviceName;
        SubscriberRegistration registration = new SubscriberRegistration(
            cs_subscriberId, serviceName);
        registration.setScope(ScopeEnum.idc);
        if (!Strings.isNullOrEmpty(appName)) {
            registration.setAppName(appName);
        }
        if(!Strings.isNullOrEmpty(group)){
            registration.setGroup(group);
        }
        // Each afterSubscribe call registers a new subscriber, and the observer set next is what
        // receives its data.
        SubscriberMulti subscriber = SubscriberRegistrar.registerMulti(registration);
        subscriber.setDataObserver(new SubscriberDataObserverMulti() {
            @Override
            public void handleData(String dataId, NUserDataMulti data) {
                // Each push, keyed by dataId, goes through handleRegistryData and on to the
                // callback given to afterSubscribe.
                handleRegistryData(dataId, data, callback);
            }
        });
    }

    private void handleRegistryData(String dataId, NUserDataMulti data,
                                                     SubscribeCallback callback) {
        Map<String, List<String>> maps = new HashMap<String, List<String>>();
        // A null push becomes an empty map, so the callback is still called when there is no data.
        if (data != null) {
            maps = data.getZoneData();
        }
        callback.handleMultiData(dataId, maps);
    }
}
