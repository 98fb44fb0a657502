package com.alipay.sofa.service.api.client;

/**
 * 实现该接口，注入FrameworkClient
 * 
 *
 */
public interface FrameworkClientAware {
    /**
     * @param frameworkClient
     */
    void setFrameworkClient(Client frameworkClient);
}
