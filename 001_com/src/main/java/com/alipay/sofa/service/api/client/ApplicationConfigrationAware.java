/*
 * Callback through which an application's Configration object is handed to whoever implements it.
 */
package com.alipay.sofa.service.api.client;

import com.alipay.sofa.common.conf.Configration;

/**
 * 实现该接口，注入应用的Configration
 * 
 */
public interface ApplicationConfigrationAware {

  void setConfigration(Configration configration);
}
