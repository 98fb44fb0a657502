package com.alipay.sofa.configuration.model;

/***
 * @description 配置变更类型
 */
public enum PropertyChangeType {

  /** 新增 **/
  ADDED,

  /** 修改 **/
  MODIFIED,

  /** 删除 **/
  DELETED
}
