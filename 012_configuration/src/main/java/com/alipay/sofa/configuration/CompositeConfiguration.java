package com.alipay.sofa.configuration;

/**
 * @description 配置组接口
 */
public interface CompositeConfiguration extends Configuration {

  /**
   * 添加配置组
   * @param configuration
   */
  void addConfiguration(Configuration configuration);
}
