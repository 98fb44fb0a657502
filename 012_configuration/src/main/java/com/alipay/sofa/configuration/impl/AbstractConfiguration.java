/*
 * Base for configuration sources that keeps a priority value and a registry of change listeners.
 * Each listener is stored with an optional set of exact keys and an optional set of key prefixes.
 * Subclasses call fireConfigChange after their data changes; it checks each listener's filters
 * against the event's changed keys and notifies only the matching ones. The shorter
 * addChangeListener overloads pass null filters to the three-argument form, and the one-argument
 * getProperty asks the subclass's two-argument form with a null default.
 */
package com.alipay.sofa.configuration.impl;

import com.alipay.sofa.configuration.ConfigChangeListener;
import com.alipay.sofa.configuration.Configuration;
import com.alipay.sofa.configuration.model.ConfigChangeEvent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 配置项基类：优先级与监听器，监听器可按全等key或key前缀过滤
 */
public abstract class AbstractConfiguration implements Configuration {

  /**
   * Volatile so that a value written through setOrder is visible to other threads that call
   * order().
   */
  private volatile int order;

  /**
   * The value array always holds two slots, exact keys first and prefixes second, and either slot
   * may be null. The map is keyed by listener, so registering the same listener again replaces its
   * filters instead of adding a second entry.
   */
  private final Map<ConfigChangeListener, Set<String>[]> listeners = new ConcurrentHashMap<ConfigChangeListener, Set<String>[]>();

  @Override
  public int order() {
    return order;
  }

  @Override
  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public String getProperty(String key) {
    return getProperty(key, null);
  }

  @Override
  public void addChangeListener(ConfigChangeListener changeListener) {
    addChangeListener(changeListener, null, null);
  }

  @Override
  public void addChangeListener(ConfigChangeListener changeListener, Set<String> interestedKeys) {
    addChangeListener(changeListener, interestedKeys, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void addChangeListener(ConfigChangeListener changeListener, Set<String> interestedKeys,
                                Set<String> interestedKeyPrefixes) {
    // Null sets are stored as given; isInterested treats null and empty filters alike.
    listeners.put(changeListener, new Set[] { interestedKeys, interestedKeyPrefixes });
  }

  @Override
  public boolean removeChangeListener(ConfigChangeListener changeListener) {
    return listeners.remove(changeListener) != null;
  }

  /**
   * Hands the event to each listener with no filter, or with a key or prefix among the changed keys.
   */
  protected void fireConfigChange(ConfigChangeEvent changeEvent) {
    // Iterating a ConcurrentHashMap does not throw if listeners are added or removed during
    // dispatch. Listeners run one after another on the caller's thread.
    for (Map.Entry<ConfigChangeListener, Set<String>[]> entry : listeners.entrySet()) {
      if (isInterested(changeEvent.changedKeys(), entry.getValue()[0], entry.getValue()[1])) {
        entry.getKey().onChange(changeEvent);
      }
    }
  }

  private static boolean isInterested(Set<String> changedKeys, Set<String> keys, Set<String> prefixes) {
    // With both filters null or empty, the listener receives every change.
    if ((keys == null || keys.isEmpty()) && (prefixes == null || prefixes.isEmpty())) {
      return true;
    }
    // Example: with keys {a.b} and prefixes {x.}, changed keys {x.y} match by prefix and return
    // true, while changed keys {c} match nothing and fall through to false.
    for (String changedKey : changedKeys) {
      if (keys != null && keys.contains(changedKey)) {
        return true;
      }
      if (prefixes != null) {
        for (String prefix : prefixes) {
          if (changedKey.startsWith(prefix)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
