/*
 * Receives a TransferService through its setter. Its initialization hook runs after properties are
 * set but performs no work, so the service is stored and never called here.
 */
package com.alipay.sofa.dtx.usercase.starter;

import com.alipay.sofa.dtx.account.service.TransferService;

import org.springframework.beans.factory.InitializingBean;

public class TransferStarter implements InitializingBean {

    private TransferService transferService;

    public void afterPropertiesSet() throws Exception {
    }

    public void setTransferService(TransferService transferService) {
        this.transferService = transferService;
    }

}
