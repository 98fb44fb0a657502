package com.alipay.sofa.dtx.account.saga;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 账户SAGA服务(支持扣钱的余额不能为负值)
 * 
 * 
 */
public interface FirstSagaAction {

    /**
     * 扣钱
     *
     * @param businessKey
     * @param accountNo   账号
     * @param amount      扣的金额
     * @return 成功与否
     */
    boolean amountMinus(String businessKey, String accountNo, BigDecimal amount,
                        Map<String, Object> extParams);

    /**
     * 加钱
     *
     * @param businessKey
     * @param accountNo   账号
     * @return 成功与否
     */
    boolean compensateAmountMinus(String businessKey, String accountNo);

}
