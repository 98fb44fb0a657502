/*
 * Tracks which IPs have reported a successful registration for each publisher, as a map from
 * publisher to a map of IP to true. A publisher must be added before registerOk records anything
 * for it.
 */
package com.teldanix.provider;

import com.teldanix.api.Publisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RegisterCache {

    private ConcurrentMap<Publisher, ConcurrentMap<String, Boolean>> publisherMap;

    public RegisterCache() {
        publisherMap = new ConcurrentHashMap<>();
    }

    public void addPublisher(Publisher publisher) {
        // putIfAbsent keeps any results already recorded when the same publisher is added again.
        publisherMap.putIfAbsent(publisher, new ConcurrentHashMap<String, Boolean>());
    }

    public void registerOk(Publisher publisher, String ip) {
        ConcurrentMap<String, Boolean> resultMap = publisherMap.get(publisher);
        // Calls for publishers that were never added, or were already removed, are ignored.
        if (null != resultMap) {
            resultMap.put(ip, true);
        }
    }

    public void removePublisher(Publisher publisher) {
        publisherMap.remove(publisher);
    }

    public ConcurrentMap<Publisher, ConcurrentMap<String, Boolean>> getAllPublishersRegResult() {
        // Copies only the outer map. The inner per-publisher maps are shared, so callers see later
        // registerOk and clearRegisterInfo changes.
        return new ConcurrentHashMap<>(publisherMap);
    }

    public void clearRegisterInfo(String ip) {
        // Removes one IP from the results of every tracked publisher.
        for (Map.Entry<Publisher, ConcurrentMap<String, Boolean>> entry : publisherMap.entrySet()) {
            ConcurrentMap<String, Boolean> resultMap = entry.getValue();
            resultMap.remove(ip);
        }
    }

}
