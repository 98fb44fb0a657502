/* Stand-in for the tair cache client's key/value entry with its version. */
package com.taobao.tair;

import java.io.Serializable;

public class DataEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object            key;
    private Object            value;
    private int               version;

    public DataEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataEntry(Object key, Object value, int version) {
        this(key, value);
        this.version = version;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getVersion() {
        return version;
    }
}
