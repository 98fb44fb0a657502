/*
 * Contract for a TCC participant whose prepare phase adds points to two accounts inside a nested
 * transaction; commit and rollback receive the action context of that transaction.
 */
package com.alipay.sofa.dtx.account.tcc;

import com.alipay.dtx.client.core.api.domain.BusinessActionContext;

import java.util.concurrent.ExecutionException;

/**
 * 嵌套积分服务：一阶段在嵌套事务中给两个账户加积分
 */
public interface PointNestAction {

    /**
     * May throw ExecutionException or InterruptedException, which every caller must handle or
     * declare.
     */
    boolean preparePoint(BusinessActionContext businessActionContext, String accountNo1,
                         String accountNo2, int point) throws ExecutionException,
                                                      InterruptedException;

    boolean commit(BusinessActionContext businessActionContext);

    boolean rollback(BusinessActionContext businessActionContext);
}
