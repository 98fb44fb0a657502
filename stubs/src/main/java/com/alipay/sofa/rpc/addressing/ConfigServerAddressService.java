/* Stand-in for the RPC core's registry of provider addresses: a provider is published to the config server under
 * its service's unique name as "<protocol>://host:port", and the addresses of a service are what the config server
 * holds under that name: pushed to the consumer's subscription when a registry hook subscribes it, else read when
 * asked. */
package com.alipay.sofa.rpc.addressing;

import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.regist.LocalConfigServer;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.registry.RegistryServiceHook;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class ConfigServerAddressService implements AddressService {

    @Inject(optional = true)
    private RegistryServiceHook                            registryServiceHook;

    /** service to zone to addresses, as the subscriptions got them pushed */
    private final Map<String, Map<String, List<String>>> subscribed = new ConcurrentHashMap<String, Map<String, List<String>>>();

    /** publishes one provider address of a service */
    public void publish(String serviceUniqueName, String protocol, String host, int port) {
        String address = protocol.toLowerCase() + "://" + host + ":" + port;
        PublisherRegistrar.register(new PublisherRegistration<String>(address, serviceUniqueName))
            .publish(address);
    }

    /** subscribes a consumer of the application to the addresses of a service, through the registry hook */
    public void subscribe(final String appName, String serviceUniqueName) {
        if (registryServiceHook == null) {
            return;
        }
        SubscribeCallback callback = new SubscribeCallback() {
            @Override
            public void handleData(String dataId, List<String> data) {
                handleMultiData(dataId, Collections.singletonMap("", data));
            }

            @Override
            public void handleMultiData(String dataId, Map<String, List<String>> dataMap) {
                subscribed.put(dataId, dataMap);
            }

            @Override
            public String getAppName() {
                return appName;
            }
        };
        registryServiceHook.beforeSubscribe(appName, serviceUniqueName, callback, null);
        registryServiceHook.afterSubscribe(appName, serviceUniqueName, callback, null);
    }

    private Map<String, ? extends List<?>> zoneData(String serviceUniqueName) {
        Map<String, List<String>> pushed = subscribed.get(serviceUniqueName);
        return pushed != null ? pushed : LocalConfigServer.getInstance().zoneData(serviceUniqueName);
    }

    @Override
    public List<AddressInfo> getServiceAddresses(String serviceUniqueName) {
        List<String> urls = new ArrayList<String>();
        for (List<?> items : zoneData(serviceUniqueName).values()) {
            for (Object item : items) {
                urls.add(String.valueOf(item));
            }
        }
        return AddressUtil.parseUrlList2AddressInfos(urls);
    }

    @Override
    public List<AddressInfo> getServiceAddressesByZone(String serviceUniqueName, String zone) {
        List<String> urls = new ArrayList<String>();
        List<?> items = zoneData(serviceUniqueName).get(zone);
        if (items != null) {
            for (Object item : items) {
                urls.add(String.valueOf(item));
            }
        }
        return AddressUtil.parseUrlList2AddressInfos(urls);
    }

    @Override
    public String getZoneByServiceUniqueNameAndIp(String serviceUniqueName, String ip) {
        for (Map.Entry<String, ? extends List<?>> entry : zoneData(serviceUniqueName).entrySet()) {
            for (Object item : entry.getValue()) {
                if (String.valueOf(item).contains("://" + ip + ":")) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
