/*
 * Publishes the value of SystemInfo.getLocalHost() under a dataId in group SOFA through the
 * application's registry client. It subscribes to a dataId by registering an observer that
 * flattens every zone's data into one list and passes that list to the callback. subscribe returns
 * after the first push has been delivered or after 3000 ms, whichever comes first. init and
 * destroy do nothing.
 */
package com.alipay.sofa.rpc.transmit.registry.impl;

import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.registry.dsr.ConfregClient;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistryCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Extension("dsr")
public class DsrIpTransmitRegistry implements TransmitRegistry {
    @Override
    public void init(RegistryConfig registryConfig) {

    }

    @Override
    public void register(String appName, String dataId) {
        PublisherRegistration publisherRegistration = new PublisherRegistration(dataId);
        publisherRegistration.setGroup("SOFA");
        // The registry client is looked up per call by appName, so each application publishes
        // through its own client.
        ConfregClient.getRegistryClient(appName).register(publisherRegistration, SystemInfo.getLocalHost());
    }

    @Override
    public void destroy() {

    }

    @Override
    public void subscribe(String appName, String dataId, TransmitRegistryCallback callback) {
        // A count of one means only the first push releases subscribe; later pushes count down a
        // latch that is already at zero, which has no effect.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        SubscriberRegistration subscriberRegistration = new SubscriberRegistration(dataId, new SubscriberDataObserver() {
            @Override
            public void handleData(String s, UserData userData) {
                // Each push hands the callback the full flattened list through handleData, not add
                // or delete deltas.
                callback.handleData(dataId, formatUrls(flatUserData(userData)));
                countDownLatch.countDown();
            }
        });
        subscriberRegistration.setGroup("SOFA");
        ConfregClient.getRegistryClient(appName).register(subscriberRegistration);
        try {
            // The boolean result of await is ignored, so a timeout returns normally even when no
            // data has been delivered yet.
            countDownLatch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Copies the entries into a new list; a null input gives an empty list.
     */
    private List<String> formatUrls(List<String> datas) {
        List<String> urls = new ArrayList<String>();
        if (datas != null) {
            for (Object data : datas) {
                urls.add((String) data);
            }
        }
        return urls;
    }

    /**
     * Concatenates each zone's list in the map's iteration order, and keeps any duplicates that
     * appear in more than one zone.
     */
    private List<String> flatUserData(UserData userData) {
        List<String> result = new ArrayList<String>();
        Map<String, List<String>> zoneList = userData.getZoneData();
        for (Map.Entry<String, List<String>> entry : zoneList.entrySet()) {
            result.addAll(entry.getValue());
        }
        return result;
    }

}
