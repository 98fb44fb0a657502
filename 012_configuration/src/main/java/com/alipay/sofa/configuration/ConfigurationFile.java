package com.alipay.sofa.configuration;

/**
 * @description 配置文件
 */
public interface ConfigurationFile {

  /***
   * 查询配置文件内容
   * @return String
   */
  String getContent();

  /***
   * 查询配置文件内容是否合法
   * @return Whether content has content.
   */
  boolean hasContent();

  /***
   * 增加配置文件变更监听器
   * @param changeListener
   */
  void addChangeListener(ConfigFileChangeListener changeListener);

  /***
   * 移除配置文件变更监听器
   * @param changeListener
   */
  void removeChangeListener(ConfigFileChangeListener changeListener);
}
