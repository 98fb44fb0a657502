/*
 * TCC participant for points. The prepare phase inserts a pending point row tagged with the
 * transaction id. Commit leaves that row in place and reports success, and rollback deletes every
 * row with that id. setDataSource must run before any phase.
 */
package com.alipay.sofa.dtx.account.point.impl;

import com.alipay.dtx.client.core.api.domain.BusinessActionContext;
import com.alipay.sofa.dtx.account.point.FirstTccPointAction;
import com.alipay.sofa.dtx.account.point.SecondTccPointAction;
import com.alipay.sofa.dtx.client.context.RuntimeContext;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 积分TCC服务：一阶段按当前事务记下待加积分，回滚时删除，提交时保留
 */
public class TccPointActionImpl implements FirstTccPointAction, SecondTccPointAction {

    private JdbcTemplate jdbcTemplate;

    @Override
    public boolean prepareAddPoint(BusinessActionContext businessActionContext, String accountNo,
                                   double point) {
        // The nested caller passes no context, so the thread's transaction id is used.
        String txId = businessActionContext != null ? businessActionContext.getTxId()
            : RuntimeContext.getContext().getTxId();
        // Succeeds only when exactly one row was inserted.
        return jdbcTemplate.update(
            "insert into account_point (tx_id, account_no, point) values (?, ?, ?)", txId,
            accountNo, point) == 1;
    }

    @Override
    public boolean commit(BusinessActionContext businessActionContext) {
        // Nothing to do, because the prepared row already holds the points.
        return true;
    }

    @Override
    public boolean rollback(BusinessActionContext businessActionContext) {
        // Deletes all rows with this transaction id however many prepares inserted them, and a
        // repeated rollback deletes nothing yet still returns true.
        jdbcTemplate.update("delete from account_point where tx_id = ?",
            businessActionContext.getTxId());
        return true;
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }
}
