package com.alipay.sofa.configuration;

import java.util.Set;

/**
 * @description 配置项
 */
public interface Configuration {

  /***
   * 获取配置源名称
   * @return
   */
  String sourceName();

  /**
   * 获取配置优先级
   * @return
   */
  int order();

  /**
   * 设置优先级
   * @param order
   */
  void setOrder(int order);

  /**
   * 获取配置项KeySet
   * @return keySet
   */
  Set<String> keySet();

  /**
   * 获取配置项
   * @param key
   */
  String getProperty(String key);

  /**
   * Get the property value from available sources, if any value found, otherwise return the default value.
   * @param key
   * @param defaultValue
   * @return String
   */
  String getProperty(String key, String defaultValue);

  /**
   * 添加监听器
   * @param changeListener
   */
  void addChangeListener(ConfigChangeListener changeListener);

  /**
   * 添加监听器（全等key）
   * @param changeListener
   * @param interestedKeys
   */
  void addChangeListener(ConfigChangeListener changeListener, Set<String> interestedKeys);

  /**
   * 添加监听器（全等key+prefix）
   * @param changeListener
   * @param interestedKeys
   * @param interestedKeyPrefixes
   */
  void addChangeListener(ConfigChangeListener changeListener, Set<String> interestedKeys,
                         Set<String> interestedKeyPrefixes);

  /**
   * 移除监听器
   * @param changeListener
   */
  boolean removeChangeListener(ConfigChangeListener changeListener);

}
