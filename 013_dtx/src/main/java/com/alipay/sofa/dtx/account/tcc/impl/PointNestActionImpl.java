/*
 * Runs the "prepare" phase of a nested distributed transaction that adds the same number of points
 * to two accounts. preparePoint takes a static lock, points the process-wide DTX store at the
 * point datasource and sets the app_name system property. It then runs a local transaction on a
 * pool thread that opens a nested DTX transaction and calls both point actions. The caller waits
 * for that result, and the finally block restores the activity datasource, clears the property and
 * releases the lock. commit and rollback do no work.
 */
package com.alipay.sofa.dtx.account.tcc.impl;

import com.alipay.dtx.client.core.api.DtxService;
import com.alipay.dtx.client.core.api.domain.BusinessActionContext;
import com.alipay.dtx.runtime.RuntimeInstance;
import com.alipay.sofa.dtx.account.point.FirstTccPointAction;
import com.alipay.sofa.dtx.account.point.SecondTccPointAction;
import com.alipay.sofa.dtx.account.tcc.PointNestAction;
import com.alipay.sofa.dtx.client.context.RuntimeContext;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class PointNestActionImpl implements PointNestAction {

    private DtxService            dtxService;

    private FirstTccPointAction   firstTccPointAction;

    private SecondTccPointAction  secondTccPointAction;

    private Map<String, Integer>  map = new ConcurrentHashMap<>();

    private DataSource            tcc_point_datasource;

    private DataSource            activityDataSource;

    private TransactionTemplate   tccPointTransactionTemplate;

    /**
     * A cached pool runs the nested prepare on a separate thread, so the Spring transaction opened
     * by the template is bound to that pool thread rather than the caller's thread.
     */
    private ExecutorService       executor = Executors.newCachedThreadPool();

    /** Guards the process-wide store datasource and app_name while a nested prepare runs. */
    private static final ReentrantLock PREPARE_LOCK = new ReentrantLock();

    /**
     * Because either failed prepare throws, this in practice returns true or throws an
     * ExecutionException from f.get() that carries the wrapped cause.
     */
    @Override
    public boolean preparePoint(final BusinessActionContext businessActionContext, final String accountNo1,
                                final String accountNo2, final int point) throws ExecutionException, InterruptedException {

        // Switches the process-wide store to the point datasource for the nested transaction; the
        // finally block restores it. Only one call at a time may hold that switch.
        PREPARE_LOCK.lock();
        RuntimeInstance.setDtxStoreDataSource(this.tcc_point_datasource);

        // This is a JVM-wide setting visible to every thread. It is held only while the lock is
        // held and is cleared in the finally block.
        System.setProperty("app_name", "account-demo-nest");

        try {
            Future<Boolean> f = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return tccPointTransactionTemplate.execute(new TransactionCallback<Boolean>() {
                        @Override
                        public Boolean doInTransaction(TransactionStatus transactionStatus) {

                            try {

                                // Opens the nested transaction under the outer transaction's txId.
                                // The returned id is only logged.
                                String txId = dtxService.startRequires(businessActionContext.getTxId(), null);

                                System.out.println("嵌套事务开启，txId:" + txId);

                                // Both calls pass a null context and the same point amount, once
                                // for accountNo1 and once for accountNo2. The second runs only if
                                // the first returned true.
                                boolean ret = firstTccPointAction.prepareAddPoint(null, accountNo1, point);

                                if (!ret) {
                                    throw new RuntimeException("First add point(TCC) failed.");
                                }

                                ret = secondTccPointAction.prepareAddPoint(null, accountNo2, point);

                                if (!ret) {
                                    throw new RuntimeException("Second add point(TCC) failed.");
                                }

                                System.out.println("嵌套事务结束，txId:" + RuntimeContext.getContext().getTxId());

                                return ret;
                            } catch (Throwable t) {
                                // Wraps everything as a RuntimeException, including the two
                                // failure exceptions above. This makes the TransactionTemplate
                                // roll back its local transaction by default and lets the
                                // exception escape call().
                                throw new RuntimeException(t);
                            }
                        }
                    });
                }
            });

            // Blocks until the pool thread finishes while the lock and datasource switch stay in
            // place, so the whole nested run sees the point datasource.
            return f.get();

        } finally {
            // Sets the activity datasource rather than whatever was set before the call.
            RuntimeInstance.setDtxStoreDataSource(activityDataSource);
            System.clearProperty("app_name");
            PREPARE_LOCK.unlock();
        }
    }

    /**
     * Nothing is held after prepare, so the second phase only reports success.
     */
    public boolean commit(BusinessActionContext businessActionContext) {
        return true;
    }

    public boolean rollback(BusinessActionContext businessActionContext) {
        return true;
    }

    public void setTcc_point_datasource(DataSource tcc_point_datasource) {
        this.tcc_point_datasource = tcc_point_datasource;
    }

    public void setTccPointTransactionTemplate(TransactionTemplate tccPointTransactionTemplate) {
        this.tccPointTransactionTemplate = tccPointTransactionTemplate;
    }

    public void setFirstTccPointAction(FirstTccPointAction firstTccPointAction) {
        this.firstTccPointAction = firstTccPointAction;
    }

    public void setSecondTccPointAction(SecondTccPointAction secondTccPointAction) {
        this.secondTccPointAction = secondTccPointAction;
    }

    public void setDtxService(DtxService dtxService) {
        this.dtxService = dtxService;
    }

    public void setActivityDataSource(DataSource activityDataSource) {
        this.activityDataSource = activityDataSource;
    }
}
