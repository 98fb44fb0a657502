/* Stand-in for the RPC core's registry of provider addresses: a provider is published to the config server under
 * its service's unique name as "<protocol>://host:port", and the addresses of a service are what the config server
 * holds under that name. */
package com.alipay.sofa.rpc.addressing;

import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.regist.LocalConfigServer;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Singleton
public class ConfigServerAddressService implements AddressService {

    /** publishes one provider address of a service */
    public void publish(String serviceUniqueName, String protocol, String host, int port) {
        String address = protocol.toLowerCase() + "://" + host + ":" + port;
        PublisherRegistrar.register(new PublisherRegistration<String>(address, serviceUniqueName))
            .publish(address);
    }

    @Override
    public List<AddressInfo> getServiceAddresses(String serviceUniqueName) {
        List<String> urls = new ArrayList<String>();
        for (List<Object> items : LocalConfigServer.getInstance().zoneData(serviceUniqueName).values()) {
            for (Object item : items) {
                urls.add(String.valueOf(item));
            }
        }
        return AddressUtil.parseUrlList2AddressInfos(urls);
    }

    @Override
    public List<AddressInfo> getServiceAddressesByZone(String serviceUniqueName, String zone) {
        List<String> urls = new ArrayList<String>();
        Map<String, List<Object>> zoneData = LocalConfigServer.getInstance().zoneData(serviceUniqueName);
        if (zoneData.get(zone) != null) {
            for (Object item : zoneData.get(zone)) {
                urls.add(String.valueOf(item));
            }
        }
        return AddressUtil.parseUrlList2AddressInfos(urls);
    }

    @Override
    public String getZoneByServiceUniqueNameAndIp(String serviceUniqueName, String ip) {
        for (Map.Entry<String, List<Object>> entry : LocalConfigServer.getInstance()
            .zoneData(serviceUniqueName).entrySet()) {
            for (Object item : entry.getValue()) {
                if (String.valueOf(item).contains("://" + ip + ":")) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
