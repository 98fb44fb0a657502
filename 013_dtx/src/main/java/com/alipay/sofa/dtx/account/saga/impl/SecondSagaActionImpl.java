/*
 * Implements the credit step of a saga and its compensation on one account store, using a
 * transaction log keyed by business key so that retries do no harm. amountAdd does nothing when
 * the key already has a SUCCESS entry. Otherwise one database transaction writes an ADD entry and
 * raises the locked account's balance. compensateAmountAdd subtracts the recorded amount and marks
 * the entry COMPENSATED, refusing when the balance would go negative, and writes a COMPENSATED
 * marker when no entry exists.
 */
package com.alipay.sofa.dtx.account.saga.impl;

import com.alipay.sofa.dtx.account.dao.AccountDAO;
import com.alipay.sofa.dtx.account.dao.AccountTransactionDAO;
import com.alipay.sofa.dtx.account.domain.Account;
import com.alipay.sofa.dtx.account.domain.AccountTransaction;
import com.alipay.sofa.dtx.account.saga.SecondSagaAction;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class SecondSagaActionImpl implements SecondSagaAction {

    protected static final Logger logger = LoggerFactory.getLogger(SecondSagaActionImpl.class);

    private AccountDAO            secondAccountDAO;

    private AccountTransactionDAO secondAccountTransactionDAO;

    private TransactionTemplate   secondActionTransactionTemplate;

    /**
     * Returns true on success or when a key that already succeeded is repeated, and false on any
     * exception; exceptions are not passed to the caller.
     */
    @Override
    public boolean amountAdd(final String businessKey, final String accountNo,
                             final BigDecimal amount, final Map<String, Object> extParams) {
        try {
            // Test hooks: sleepTime, an Integer in milliseconds, delays the call, and
            // throwException fails it after the writes.
            Integer sleepTime = extParams != null ? (Integer) extParams.get("sleepTime") : null;
            if (sleepTime != null) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                throw new RuntimeException("金额必须大于0");
            }
            AccountTransaction accountTransaction = secondAccountTransactionDAO
                .findTransaction(businessKey);
            // A SUCCESS entry means the credit already ran, so the balance is not raised twice.
            if (accountTransaction != null
                && AccountTransaction.Status.SUCCESS.name().equals(
                    accountTransaction.getStatus())) {
                return true;
            }
            // The template rolls back and rethrows when the callback throws a RuntimeException,
            // and the outer catch turns that into false.
            return secondActionTransactionTemplate.execute(new TransactionCallback<Boolean>() {
                @Override
                public Boolean doInTransaction(TransactionStatus status) {
                    try {
                        // Unlike the debit, the entry is written before the account row is locked;
                        // both writes still commit or roll back together.
                        AccountTransaction accountTransaction = new AccountTransaction();
                        accountTransaction.setBusinessKey(businessKey);
                        accountTransaction.setAccountNo(accountNo);
                        accountTransaction.setAmount(amount);
                        accountTransaction.setType(AccountTransaction.Type.ADD.name());
                        accountTransaction.setStatus(AccountTransaction.Status.SUCCESS.name());
                        secondAccountTransactionDAO.addTransaction(accountTransaction);
                        Account account = secondAccountDAO.getAccountForUpdate(accountNo);
                        // Example: a balance of 50 plus a credit of 20 gives 70; no upper bound is
                        // checked.
                        BigDecimal amount = account.getAmount()
                            .add(accountTransaction.getAmount());
                        account.setAmount(amount);
                        secondAccountDAO.updateAmount(account);
                        // 模拟加钱操作，服务异常失败
                        if (extParams != null && Boolean.TRUE.equals(extParams.get("throwException"))) {
                            throw new RuntimeException("mock exception on amountAdd");
                        }
                    } catch (Exception e) {
                        logger.error("加钱操作失败", e);
                        // Rethrowing is what triggers the rollback; returning false here would let
                        // the template commit the writes.
                        throw new RuntimeException("加钱操作失败", e);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            logger.error("加钱操作失败", e);
            return false;
        }
    }

    /**
     * Returns true when the credit is undone, was already undone, or never ran; false on a
     * database error or when the refund is refused.
     */
    @Override
    public boolean compensateAmountAdd(final String businessKey, final String accountNo) {
        try {
            AccountTransaction accountTransaction = secondAccountTransactionDAO
                .findTransaction(businessKey);
            if (accountTransaction == null) {
                // 正向操作未执行，记录一条已补偿的流水
                accountTransaction = new AccountTransaction();
                accountTransaction.setBusinessKey(businessKey);
                accountTransaction.setAccountNo(accountNo);
                accountTransaction.setType(AccountTransaction.Type.ADD.name());
                accountTransaction.setStatus(AccountTransaction.Status.COMPENSATED.name());
                secondAccountTransactionDAO.addTransaction(accountTransaction);
                return true;
            } else {
                if (AccountTransaction.Status.COMPENSATED.name().equals(
                    accountTransaction.getStatus())) {
                    // 保证幂等性
                    return true;
                } else {
                    final AccountTransaction accountTransactionFinal = accountTransaction;
                    return secondActionTransactionTemplate.execute(new TransactionCallback<Boolean>() {
                        @Override
                        public Boolean doInTransaction(TransactionStatus status) {
                            try {
                                // Locks the account recorded in the log entry rather than the
                                // accountNo argument.
                                Account account = secondAccountDAO
                                    .getAccountForUpdate(accountTransactionFinal.getAccountNo());
                                // Example: a balance of 70 with a recorded credit of 20 becomes
                                // 50. A balance of 10 with a credit of 20 gives -10, which throws
                                // below and rolls back, so the call returns false and the entry
                                // keeps its status.
                                BigDecimal amount = account.getAmount().subtract(
                                    accountTransactionFinal.getAmount());

                                /* 逆向操作需要校验余额是否足够 */
                                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                                    throw new RuntimeException("余额不足, 请工人核对");
                                }
                                account.setAmount(amount);
                                secondAccountDAO.updateAmount(account);
                                accountTransactionFinal
                                    .setStatus(AccountTransaction.Status.COMPENSATED.name());
                                secondAccountTransactionDAO.updateTransaction(accountTransactionFinal);
                                return true;
                            } catch (Exception e) {
                                logger.error("加钱操作补偿失败", e);
                                // Rollback-only lets the callback return false while still
                                // discarding any writes made in it.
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
            logger.error("加钱操作补偿失败", e);
            return false;
        }
    }

    public void setSecondAccountDAO(AccountDAO secondAccountDAO) {
        this.secondAccountDAO = secondAccountDAO;
    }

    public void setSecondAccountTransactionDAO(AccountTransactionDAO secondAccountTransactionDAO) {
        this.secondAccountTransactionDAO = secondAccountTransactionDAO;
    }

    public void setSecondActionTransactionTemplate(TransactionTemplate secondActionTransactionTemplate) {
        this.secondActionTransactionTemplate = secondActionTransactionTemplate;
    }
}
