package com.alipay.sofa.dtx.account.service;

/**
 * 转账服务，由 TransferStarter 持有
 */
public interface TransferService {
}
