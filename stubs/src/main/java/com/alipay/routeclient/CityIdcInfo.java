/* Stand-in for the zone route client's city. */
package com.alipay.routeclient;

public class CityIdcInfo {

    private final String name;

    public CityIdcInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
