/*
 * Configuration source backed by a snapshot map built from java.util.Properties. Reads go to the
 * current snapshot. replaceProperties builds a new snapshot, compares it key by key with the old
 * one, swaps the reference and then fires at most one change event through the base class.
 */
package com.alipay.sofa.configuration.impl;

import com.alipay.sofa.configuration.model.ConfigChangeEvent;
import com.alipay.sofa.configuration.model.PropertyChangeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 基于Properties的配置项，整体替换时计算变更并通知监听器
 */
public class PropertiesConfiguration extends AbstractConfiguration {

  private final String                       name;

  /**
   * Swapped as a whole and never edited in place; volatile so readers on other threads see the
   * latest snapshot.
   */
  private volatile Map<String, String>       properties;

  public PropertiesConfiguration(String name, Properties properties) {
    this.name = name;
    this.properties = toMap(properties);
  }

  private static Map<String, String> toMap(Properties properties) {
    // stringPropertyNames yields only String keys with String values, including the Properties
    // object's defaults. A null Properties gives an empty map.
    Map<String, String> map = new ConcurrentHashMap<String, String>();
    if (properties != null) {
      for (String key : properties.stringPropertyNames()) {
        map.put(key, properties.getProperty(key));
      }
    }
    return map;
  }

  @Override
  public String sourceName() {
    return name;
  }

  @Override
  public Set<String> keySet() {
    // Returns a copy, so callers can't alter the snapshot and the set doesn't follow a later swap.
    return new HashSet<String>(properties.keySet());
  }

  @Override
  public String getProperty(String key, String defaultValue) {
    // A null key goes straight to the default, because ConcurrentHashMap.get throws on a null key.
    String value = key == null ? null : properties.get(key);
    return value == null ? defaultValue : value;
  }

  /**
   * Swaps in the new properties and fires one event with the added, modified and deleted keys, if any.
   */
  public void replaceProperties(Properties newProperties) {
    Map<String, String> newMap = toMap(newProperties);
    Map<String, String> oldMap = properties;
    Map<String, PropertyChangeType> changes = new HashMap<String, PropertyChangeType>();
    // Example: old {a=1, b=2} and new {a=1, b=3, c=4} give b MODIFIED and c ADDED, while the
    // unchanged a is left out.
    for (Map.Entry<String, String> entry : newMap.entrySet()) {
      String old = oldMap.get(entry.getKey());
      if (old == null) {
        changes.put(entry.getKey(), PropertyChangeType.ADDED);
      } else if (!old.equals(entry.getValue())) {
        changes.put(entry.getKey(), PropertyChangeType.MODIFIED);
      }
    }
    // Keys present only in the old map become DELETED; with old {a=1, b=2} and new {a=1}, b is
    // DELETED.
    for (String key : oldMap.keySet()) {
      if (!newMap.containsKey(key)) {
        changes.put(key, PropertyChangeType.DELETED);
      }
    }
    // The swap happens before firing, so a listener that calls getProperty already reads the new
    // values.
    properties = newMap;
    if (!changes.isEmpty()) {
      fireConfigChange(new ConfigChangeEvent(name, changes));
    }
  }
}
