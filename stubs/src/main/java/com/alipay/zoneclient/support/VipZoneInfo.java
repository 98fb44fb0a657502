/* Stand-in for the zone route client's location of a VIP: zone, data center and city. */
package com.alipay.zoneclient.support;

public class VipZoneInfo {

    private final String zone;

    private final String idc;

    private final String city;

    public VipZoneInfo(String zone, String idc, String city) {
        this.zone = zone;
        this.idc = idc;
        this.city = city;
    }

    public String getZone() {
        return zone;
    }

    public String getIdc() {
        return idc;
    }

    public String getCity() {
        return city;
    }
}
