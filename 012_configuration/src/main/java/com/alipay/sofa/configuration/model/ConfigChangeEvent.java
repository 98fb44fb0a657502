/*
 * Immutable event carrying the source name and each changed key's change type. Listeners filter on
 * changedKeys and read getChangeType per key, which gives null for a key that did not change.
 */
package com.alipay.sofa.configuration.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * @description 配置变更事件：来源与各变更key的变更类型
 */
public class ConfigChangeEvent {

  private final String                          sourceName;

  private final Map<String, PropertyChangeType> changes;

  public ConfigChangeEvent(String sourceName, Map<String, PropertyChangeType> changes) {
    this.sourceName = sourceName;
    // Wraps the given map as a read-only view without copying it.
    this.changes = Collections.unmodifiableMap(changes);
  }

  public String getSourceName() {
    return sourceName;
  }

  public Set<String> changedKeys() {
    return changes.keySet();
  }

  public PropertyChangeType getChangeType(String key) {
    return changes.get(key);
  }
}
