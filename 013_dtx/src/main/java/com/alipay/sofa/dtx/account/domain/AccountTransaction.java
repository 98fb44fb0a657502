/*
 * Mutable bean for one account_transaction row, keyed by business key. Type and status are held as
 * strings. The nested enums list the operation kinds (MINUS, ADD) and states (SUCCESS,
 * COMPENSATED) that rows can carry.
 */
package com.alipay.sofa.dtx.account.domain;

import java.math.BigDecimal;

/**
 * 账户流水：每个 businessKey 一条，记录操作类型和状态
 */
public class AccountTransaction {

    /**
     * Direction of the balance change the row records: a debit or a credit.
     */
    public enum Type {
        MINUS, ADD
    }

    /**
     * Whether the forward step stands or has been compensated.
     */
    public enum Status {
        SUCCESS, COMPENSATED
    }

    private String     businessKey;

    private String     accountNo;

    private BigDecimal amount;

    /**
     * Stored as a free string; nothing in this class checks it against the enums.
     */
    private String     type;

    private String     status;

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
