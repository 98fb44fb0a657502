/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.addressing.spi.AddressInfo;

import java.util.ArrayList;
import java.util.List;

/** The addresses the handlers of one call have picked so far, and the application they belong to. */
public class SofaAddressContext {

    private final List<AddressInfo> addresses = new ArrayList<AddressInfo>();
    private String                  toAppName;

    public List<AddressInfo> getAddresses() {
        return addresses;
    }

    public void clearAndAddAddress(AddressInfo address) {
        addresses.clear();
        addresses.add(address);
    }

    public void clearAndAddAddresses(List<AddressInfo> list) {
        addresses.clear();
        addresses.addAll(list);
    }

    public String getToAppName() {
        return toAppName;
    }

    public void setToAppName(String toAppName) {
        this.toAppName = toAppName;
    }
}
