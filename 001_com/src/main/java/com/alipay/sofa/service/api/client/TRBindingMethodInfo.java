/*
 * Holds the per-method settings of a TR binding as a mutable bean. Scalar settings are set one by
 * one through setters, while free-form entries are added straight into the map returned by
 * getMethodSpecial.
 */
package com.alipay.sofa.service.api.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-method settings of a TR binding given through the legacy client: invoke type, retries,
 * transaction flags and free-form specials such as "_TIMEOUT".
 */
public class TRBindingMethodInfo {
    private String              name;
    private String              type;
    /**
     * Primitive, so it reads 0 until setRetry is called; the same holds for the two flags, which
     * read false.
     */
    private int                 retry;
    private boolean             syncTx;
    private boolean             reAck;
    /**
     * Created with each instance and never replaced, so it is never null. Callers add specials by
     * mutating the returned map.
     */
    private Map<String, Object> methodSpecial = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public boolean isSyncTx() {
        return syncTx;
    }

    public void setSyncTx(boolean syncTx) {
        this.syncTx = syncTx;
    }

    public boolean isReAck() {
        return reAck;
    }

    public void setReAck(boolean reAck) {
        this.reAck = reAck;
    }

    public Map<String, Object> getMethodSpecial() {
        return methodSpecial;
    }
}
