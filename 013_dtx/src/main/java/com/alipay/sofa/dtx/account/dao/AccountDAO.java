/*
 * Reads and updates account rows through a JdbcTemplate built in setDataSource, which must run
 * before any query. getAccountForUpdate locks the row, so a read followed by updateAmount in the
 * same transaction can't interleave with another transaction's change to that account.
 */
package com.alipay.sofa.dtx.account.dao;

import com.alipay.sofa.dtx.account.domain.Account;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 账户表访问，连接随 Spring 事务
 */
public class AccountDAO {

    private JdbcTemplate jdbcTemplate;

    /**
     * Locks the row until the surrounding transaction ends; null when the account does not exist.
     */
    public Account getAccountForUpdate(String accountNo) throws SQLException {
        // The extractor reads only the first row, so a missing account yields null rather than an
        // exception.
        return jdbcTemplate.query(
            "select account_no, amount from account where account_no = ? for update",
            rs -> {
                if (!rs.next()) {
                    return null;
                }
                Account account = new Account();
                account.setAccountNo(rs.getString("account_no"));
                account.setAmount(rs.getBigDecimal("amount"));
                return account;
            }, accountNo);
    }

    /**
     * Returns the affected row count, which is 0 when no row has that account number.
     */
    public int updateAmount(Account account) throws SQLException {
        return jdbcTemplate.update("update account set amount = ? where account_no = ?",
            account.getAmount(), account.getAccountNo());
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }
}
