/*
 * Single-method callback invoked with a ConfigFileChangeEvent for configuration file changes.
 */
package com.alipay.sofa.configuration;

import com.alipay.sofa.configuration.model.ConfigFileChangeEvent;

/**
 * @description 配置文件监听器接口
 */
public interface ConfigFileChangeListener {

  void onChange(ConfigFileChangeEvent changeEvent);
}
