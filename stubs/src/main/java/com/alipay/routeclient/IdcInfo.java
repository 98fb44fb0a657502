/* Stand-in for the zone route client's data center, in its city. */
package com.alipay.routeclient;

public class IdcInfo {

    private final CityIdcInfo city;

    public IdcInfo(CityIdcInfo city) {
        this.city = city;
    }

    public CityIdcInfo cityIdcInfoGet() {
        return city;
    }

    /** the data center's name; a zone's data center is named after its city */
    public String getName() {
        return city == null ? null : city.getName();
    }
}
