/*
 * Single-method callback invoked with a ConfigChangeEvent for configuration property changes.
 */
package com.alipay.sofa.configuration;

import com.alipay.sofa.configuration.model.ConfigChangeEvent;

/**
 * @description 配置项监听器接口
 */
public interface ConfigChangeListener {

  void onChange(ConfigChangeEvent changeEvent);
}
