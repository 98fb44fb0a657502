/*
 * Ordered kinds of address filter, each carrying a fixed integer value.
 */
package com.alipay.sofa.service.api.route;

/**
 * 地址过滤类型优先级
 */
public enum RouteAddressFilterType {

    CONFIGSERVER(0),

    VIP(1),

    ZPROXY(2);

    private int value;

    RouteAddressFilterType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Linear search over the constants by value; an unknown value such as 3 throws
     * IllegalArgumentException rather than returning null.
     */
    public static RouteAddressFilterType valueOf(int value) {
        //find by value
        for (RouteAddressFilterType t : RouteAddressFilterType.values()) {
            if (t.value() == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("Invalid RouteAddressFilterType:" + value);
    }
}
