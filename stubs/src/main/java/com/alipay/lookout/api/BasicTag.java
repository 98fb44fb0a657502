/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

public class BasicTag implements Tag {
    private final String key;
    private final String value;

    public BasicTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicTag && key.equals(((BasicTag) o).key)
               && String.valueOf(value).equals(String.valueOf(((BasicTag) o).value));
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
