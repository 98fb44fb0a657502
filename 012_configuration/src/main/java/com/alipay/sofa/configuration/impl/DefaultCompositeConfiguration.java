/*
 * Merges several Configuration sources into one view. Lookups walk the sources in comparator order
 * and take the first non-null value, and keySet unions every source's keys. The source list sits
 * in an AtomicReference and is replaced copy-on-write, so readers iterate a stable snapshot
 * without locking. Each added source gets this object as its change listener, and onChange
 * re-fires those events to this composite's own listeners.
 */
package com.alipay.sofa.configuration.impl;

import com.alipay.sofa.configuration.CompositeConfiguration;
import com.alipay.sofa.configuration.ConfigChangeListener;
import com.alipay.sofa.configuration.Configuration;
import com.alipay.sofa.configuration.model.ConfigChangeEvent;
import com.alipay.sofa.configuration.util.ConfigurationComparator;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class DefaultCompositeConfiguration extends AbstractConfiguration implements
                                                                        CompositeConfiguration,
                                                                        ConfigChangeListener {

  /**
   * Never changed in place; addConfiguration publishes a new sorted copy.
   */
  private AtomicReference<List<Configuration>> sources;

  public DefaultCompositeConfiguration() {
    sources = new AtomicReference<List<Configuration>>(new ArrayList<Configuration>());
  }

  @Override
  public String getProperty(String key, String defaultValue) {
    String propertyValue = null;
    List<Configuration> list = sources.get();
    for (Configuration configuration : list) {
      // The first source returning non-null wins, so the sort order sets precedence.
      propertyValue = configuration.getProperty(key);
      if (propertyValue != null) {
        break;
      }
    }
    // With no sources, or null from all of them, the caller's defaultValue is returned.
    return propertyValue == null ? defaultValue : propertyValue;
  }

  @Override
  public String sourceName() {
    return "DefaultCompositeConfiguration";
  }

  @Override
  public Set<String> keySet() {
    List<Configuration> list = sources.get();
    Set<String> keys = Sets.newHashSet();
    for (Configuration configuration : list) {
      keys.addAll(configuration.keySet());
    }
    return keys;
  }

  @Override
  public void onChange(ConfigChangeEvent changeEvent) {
    this.fireConfigChange(changeEvent);
  }

  @Override
  public void addConfiguration(Configuration configuration) {
    // A source already present by equals is skipped, so it is not registered twice as a listener.
    if (sources.get().contains(configuration)) {
      return;
    }
    boolean success;
    do {
      List<Configuration> list = sources.get();
      List<Configuration> addedList = Lists.newArrayList(list);
      addedList.add(configuration);
      Collections.sort(addedList, ConfigurationComparator.DEFAULT);

      // This fails if another thread swapped the list after it was read; the loop then copies the
      // newer list and retries.
      success = sources.compareAndSet(list, addedList);
    } while (!success);
    configuration.addChangeListener(this);
  }

}
