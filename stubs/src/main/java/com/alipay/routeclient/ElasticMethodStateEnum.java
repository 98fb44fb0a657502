/* Stand-in for the zone route client's elastic state of a service method. */
package com.alipay.routeclient;

public enum ElasticMethodStateEnum {
    NO_ELASTIC("F"), ELASTIC_DEFAULT("T"), ELASTIC_UNDEFAULT("U"), NO_CONSISTENT("N");

    private final String value;

    ElasticMethodStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
