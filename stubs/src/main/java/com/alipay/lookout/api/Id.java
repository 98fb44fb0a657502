/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** A metric name with tags; ids with the same name and tags are equal. */
public class Id {
    private final String              name;
    private final Map<String, String> tags;

    public Id(String name) {
        this(name, new TreeMap<String, String>());
    }

    private Id(String name, Map<String, String> tags) {
        this.name = name;
        this.tags = tags;
    }

    public String name() {
        return name;
    }

    public Map<String, String> tags() {
        return Collections.unmodifiableMap(tags);
    }

    public Id withTag(String key, String value) {
        Map<String, String> copy = new TreeMap<String, String>(tags);
        copy.put(key, value);
        return new Id(name, copy);
    }

    public Id withTag(Tag tag) {
        return withTag(tag.key(), tag.value());
    }

    public Id withTags(Tag... tags) {
        Id id = this;
        for (Tag tag : Arrays.asList(tags)) {
            id = id.withTag(tag);
        }
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && name.equals(((Id) o).name) && tags.equals(((Id) o).tags);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + tags.hashCode();
    }

    @Override
    public String toString() {
        return name + tags;
    }
}
