/*
 * Mutable key-value object whose equality and hash use both strings, nulls included.
 */
package com.alipay.sofa.rpc.servcegovern.model;

import com.google.common.base.Objects;

/**
 * 键值对，用于扩展属性与日志上下文，日志中打印为 key=value
 */
public class KVPair {

    private String key;

    private String value;

    /**
     * Leaves both fields null, to be filled by the setters.
     */
    public KVPair() {
    }

    public KVPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Example: key region and value east print region=east; a null key prints null=east.
        return key + "=" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KVPair that = (KVPair) o;
        // Objects.equal treats two nulls as equal, so two empty pairs are equal.
        return Objects.equal(key, that.key) && Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, value);
    }
}
