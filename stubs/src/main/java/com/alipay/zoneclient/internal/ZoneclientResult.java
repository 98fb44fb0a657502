/* Stand-in for the zone route client's answer: a yes/no result and, on failure, the exception in its place. */
package com.alipay.zoneclient.internal;

public class ZoneclientResult {

    private final boolean result;

    private final Object  otherResultObject;

    public ZoneclientResult(boolean result, Object otherResultObject) {
        this.result = result;
        this.otherResultObject = otherResultObject;
    }

    public boolean isResult() {
        return result;
    }

    /** the elastic answer of an elastic check */
    public boolean isElastic() {
        return result;
    }

    public Object getOtherResultObject() {
        return otherResultObject;
    }
}
