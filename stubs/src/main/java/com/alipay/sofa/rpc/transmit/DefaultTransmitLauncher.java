/* Stand-in for the RPC core's transmit launcher: loading an app group registers this host for the group through the
 * transmit registry it was given and subscribes to the group's addresses; transmit is opened and closed per loaded
 * group; unloading forgets the group. */
package com.alipay.sofa.rpc.transmit;

import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistryCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Extension("default")
public class DefaultTransmitLauncher implements TransmitLauncher {

    private final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();

    private volatile TransmitRegistry registry;

    static class Group {
        final List<String> addresses = new CopyOnWriteArrayList<String>();
        volatile boolean   transmitting;
    }

    @Override
    public TransmitLauncher setRegistry(TransmitRegistry registry) {
        this.registry = registry;
        return this;
    }

    @Override
    public void load(String appGroup, TransmitConfig tConfig) {
        if (registry == null) {
            throw new IllegalStateException("No transmit registry to load app group " + appGroup);
        }
        final Group group = new Group();
        groups.put(appGroup, group);
        registry.register(appGroup, appGroup);
        registry.subscribe(appGroup, appGroup, new TransmitRegistryCallback() {
            @Override
            public void handleData(String dataId, List<String> datas) {
                setData(dataId, datas);
            }

            @Override
            public void addData(String dataId, String data) {
                group.addresses.add(data);
            }

            @Override
            public void deleteData(String dataId, String data) {
                group.addresses.remove(data);
            }

            @Override
            public void setData(String dataId, List<String> datas) {
                group.addresses.clear();
                group.addresses.addAll(datas);
            }
        });
    }

    @Override
    public void unload(String appGroup) {
        groups.remove(appGroup);
    }

    @Override
    public void startTransmit(String appGroup) {
        loaded(appGroup).transmitting = true;
    }

    @Override
    public void stopTransmit(String appGroup) {
        loaded(appGroup).transmitting = false;
    }

    private Group loaded(String appGroup) {
        Group group = groups.get(appGroup);
        if (group == null) {
            throw new IllegalStateException("App group " + appGroup + " is not loaded");
        }
        return group;
    }

    /** the addresses the group's subscription holds now */
    public List<String> getAddresses(String appGroup) {
        return new ArrayList<String>(loaded(appGroup).addresses);
    }

    public boolean isTransmitting(String appGroup) {
        return loaded(appGroup).transmitting;
    }
}
