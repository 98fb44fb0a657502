/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.spi;

import java.util.List;

/** The provider addresses the registries know for a service. */
public interface AddressService {

    List<AddressInfo> getServiceAddresses(String serviceUniqueName);

    List<AddressInfo> getServiceAddressesByZone(String serviceUniqueName, String zone);

    String getZoneByServiceUniqueNameAndIp(String serviceUniqueName, String ip);
}
