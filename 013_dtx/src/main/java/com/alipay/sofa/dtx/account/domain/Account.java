/*
 * Mutable bean for one account row, holding its number and its balance as a BigDecimal; AccountDAO
 * fills it from the account table and writes its amount back.
 */
package com.alipay.sofa.dtx.account.domain;

import java.math.BigDecimal;

/**
 * 账户
 */
public class Account {

    private String     accountNo;

    private BigDecimal amount;

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
