/*
 * Reads, inserts and updates account_transaction rows, one per business key, through a
 * JdbcTemplate created in setDataSource, which must run before any other call. findTransaction
 * returns null when no row exists. A caller can use that to tell a first attempt from a retry and
 * then either add a new row or update the existing one.
 */
package com.alipay.sofa.dtx.account.dao;

import com.alipay.sofa.dtx.account.domain.AccountTransaction;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 账户流水表访问，连接随 Spring 事务
 */
public class AccountTransactionDAO {

    private JdbcTemplate jdbcTemplate;

    public AccountTransaction findTransaction(String businessKey) throws SQLException {
        // Only the first row is read, and type and status come back as the plain strings stored in
        // the table.
        return jdbcTemplate.query(
            "select business_key, account_no, amount, type, status from account_transaction where business_key = ?",
            rs -> {
                if (!rs.next()) {
                    return null;
                }
                AccountTransaction transaction = new AccountTransaction();
                transaction.setBusinessKey(rs.getString("business_key"));
                transaction.setAccountNo(rs.getString("account_no"));
                transaction.setAmount(rs.getBigDecimal("amount"));
                transaction.setType(rs.getString("type"));
                transaction.setStatus(rs.getString("status"));
                return transaction;
            }, businessKey);
    }

    /**
     * Writes all five columns as given and returns the inserted row count.
     */
    public int addTransaction(AccountTransaction transaction) throws SQLException {
        return jdbcTemplate.update(
            "insert into account_transaction (business_key, account_no, amount, type, status) values (?, ?, ?, ?, ?)",
            transaction.getBusinessKey(), transaction.getAccountNo(), transaction.getAmount(),
            transaction.getType(), transaction.getStatus());
    }

    /**
     * Only amount and status change, with the business key selecting the row; account number and
     * type stay as first written. Returns 0 when no row has that key.
     */
    public int updateTransaction(AccountTransaction transaction) throws SQLException {
        return jdbcTemplate.update(
            "update account_transaction set amount = ?, status = ? where business_key = ?",
            transaction.getAmount(), transaction.getStatus(), transaction.getBusinessKey());
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }
}
