/*
 * Lists the protocol names a service binding can be declared with.
 */
package com.alipay.sofa.service.api;

public enum BindingType {
  ws,
  tcpm,
  msg_broker,
  tb_notify,
  tr,
  jvm,
  http,
  choose,
  hsf
}
