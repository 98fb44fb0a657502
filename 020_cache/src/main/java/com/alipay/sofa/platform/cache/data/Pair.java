package com.alipay.sofa.platform.cache.data;

import java.io.Serializable;

/**
 * One key (raw bytes as received) with its decoded value.
 */
public class Pair implements Serializable {
    private static final long serialVersionUID = 1L;

    private byte[]            key;
    private Object            value;

    public Pair(byte[] key, Object value) {
        this.key = key;
        this.value = value;
    }

    public byte[] getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
