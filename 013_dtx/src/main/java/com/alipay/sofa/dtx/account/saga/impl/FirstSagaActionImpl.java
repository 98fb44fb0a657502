/*
 * Implements the debit step of a saga and its compensation on one account store, using a
 * transaction log keyed by business key so that retries do no harm. amountMinus does nothing when
 * the key already has a SUCCESS entry. Otherwise one database transaction locks the account,
 * checks the balance, writes a MINUS entry and lowers the balance. compensateAmountMinus adds the
 * recorded amount back and marks the entry COMPENSATED, or writes a COMPENSATED marker when no
 * entry exists. The three injected fields must be set before either method runs.
 */
package com.alipay.sofa.dtx.account.saga.impl;

import com.alipay.sofa.dtx.account.dao.AccountDAO;
import com.alipay.sofa.dtx.account.dao.AccountTransactionDAO;
import com.alipay.sofa.dtx.account.domain.Account;
import com.alipay.sofa.dtx.account.domain.AccountTransaction;
import com.alipay.sofa.dtx.account.saga.FirstSagaAction;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class FirstSagaActionImpl implements FirstSagaAction {

    protected static final Logger logger = LoggerFactory.getLogger(FirstSagaActionImpl.class);

    private AccountDAO            firstAccountDAO;

    private AccountTransactionDAO firstAccountTransactionDAO;

    private TransactionTemplate   firstActionTransactionTemplate;

    /**
     * Returns true on success or when a key that already succeeded is repeated, and false on any
     * exception; exceptions are not passed to the caller.
     */
    @Override
    public boolean amountMinus(final String businessKey, final String accountNo,
                               final BigDecimal amount, final Map<String, Object> extParams) {
        try {
            // Test hooks: sleepTime must be an Integer of milliseconds, or the cast fails and the
            // call returns false; throwException fails the call after the writes.
            Integer sleepTime = extParams != null ? (Integer) extParams.get("sleepTime") : null;
            if (sleepTime != null) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                throw new RuntimeException("金额必须大小0");
            }
            AccountTransaction accountTransaction = firstAccountTransactionDAO
                .findTransaction(businessKey);
            // A SUCCESS entry means the debit already ran, so a retry returns true without
            // charging again.
            if (accountTransaction != null
                && AccountTransaction.Status.SUCCESS.name().equals(
                    accountTransaction.getStatus())) {
                return true;
            }
            // The template rolls back and rethrows when the callback throws a RuntimeException,
            // and the outer catch turns that into false.
            return firstActionTransactionTemplate.execute(new TransactionCallback<Boolean>() {
                @Override
                public Boolean doInTransaction(TransactionStatus status) {
                    try {
                        // Locking the row before the balance check stops two concurrent debits
                        // from both passing it.
                        Account account = firstAccountDAO.getAccountForUpdate(accountNo);
                        // Example: a balance of 100 with an amount of 30 goes on to a new balance
                        // of 70; an amount of 120 throws here before anything is written.
                        if (account.getAmount().compareTo(amount) < 0) {
                            throw new RuntimeException("余额不足");
                        }
                        AccountTransaction accountTransaction = new AccountTransaction();
                        accountTransaction.setBusinessKey(businessKey);
                        accountTransaction.setAccountNo(accountNo);
                        accountTransaction.setAmount(amount);
                        accountTransaction.setType(AccountTransaction.Type.MINUS.name());
                        accountTransaction.setStatus(AccountTransaction.Status.SUCCESS.name());
                        firstAccountTransactionDAO.addTransaction(accountTransaction);
                        BigDecimal amount = account.getAmount().subtract(
                            accountTransaction.getAmount());
                        if (amount.compareTo(BigDecimal.ZERO) < 0) {
                            throw new RuntimeException("余额不足");
                        }
                        account.setAmount(amount);
                        firstAccountDAO.updateAmount(account);
                        // 模拟扣钱操作，服务异常失败
                        if (extParams != null && Boolean.TRUE.equals(extParams.get("throwException"))) {
                            // Thrown after both writes, so the rollback must undo the log entry
                            // and the balance together.
                            throw new RuntimeException("mock exception on amountMinus");
                        }
                    } catch (Exception e) {
                        logger.error("扣钱操作失败", e);
                        // Rethrowing is what triggers the rollback; returning false here would let
                        // the template commit the writes.
                        throw new RuntimeException("扣钱操作失败", e);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            logger.error("扣钱操作失败", e);
            return false;
        }
    }

    /**
     * Returns true when the debit is undone, was already undone, or never ran; false on a database
     * error or a failed refund.
     */
    @Override
    public boolean compensateAmountMinus(final String businessKey, final String accountNo) {
        try {
            AccountTransaction accountTransaction = firstAccountTransactionDAO
                .findTransaction(businessKey);
            if (accountTransaction == null) {
                // 正向操作未执行，记录一条已补偿的流水
                accountTransaction = new AccountTransaction();
                accountTransaction.setBusinessKey(businessKey);
                accountTransaction.setAccountNo(accountNo);
                // The marker has no amount, so a later compensation for this key just returns true
                // through the COMPENSATED check.
                accountTransaction.setType(AccountTransaction.Type.MINUS.name());
                accountTransaction.setStatus(AccountTransaction.Status.COMPENSATED.name());
                firstAccountTransactionDAO.addTransaction(accountTransaction);
                return true;
            } else {
                // A repeated compensation stops here, so the amount is never added back twice.
                if (AccountTransaction.Status.COMPENSATED.name().equals(
                    accountTransaction.getStatus())) {
                    return true;
                } else {
                    final AccountTransaction accountTransactionFinal = accountTransaction;
                    return firstActionTransactionTemplate
                        .execute(new TransactionCallback<Boolean>() {
                            @Override
                            public Boolean doInTransaction(TransactionStatus status) {
                                try {
                                    // Locks the account recorded in the log entry, not the
                                    // accountNo argument.
                                    Account account = firstAccountDAO
                                        .getAccountForUpdate(accountTransactionFinal.getAccountNo());
                                    // Example: a balance of 70 with a recorded debit of 30 becomes
                                    // 100, and the entry turns COMPENSATED in the same
                                    // transaction.
                                    BigDecimal amount = account.getAmount().add(
                                        accountTransactionFinal.getAmount());
                                    account.setAmount(amount);
                                    firstAccountDAO.updateAmount(account);
                                    accountTransactionFinal
                                        .setStatus(AccountTransaction.Status.COMPENSATED.name());
                                    firstAccountTransactionDAO
                                        .updateTransaction(accountTransactionFinal);
                                    return true;
                                } catch (Exception e) {
                                    logger.error("扣钱操作补偿失败", e);
                                    // Rollback-only lets the callback return false while still
                                    // discarding the balance and status writes.
                                    status.setRollbackOnly();
                                    return false;
                                }
                            }
                        });
                }
            }
        } catch (SQLException e) {
            // Only SQLException is caught; unchecked exceptions raised outside the callback reach
            // the caller.
            logger.error("扣钱操作补偿失败", e);
            return false;
        }
    }

    public void setFirstAccountDAO(AccountDAO firstAccountDAO) {
        this.firstAccountDAO = firstAccountDAO;
    }

    public void setFirstAccountTransactionDAO(AccountTransactionDAO firstAccountTransactionDAO) {
        this.firstAccountTransactionDAO = firstAccountTransactionDAO;
    }

    public void setFirstActionTransactionTemplate(TransactionTemplate firstActionTransactionTemplate) {
        this.firstActionTransactionTemplate = firstActionTransactionTemplate;
    }
}
