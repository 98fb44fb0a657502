package com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx;

/**
 * Sofa Sync Transaction Callback
 * 
 */
public interface SofaSyncTxCallback {

    /**
     * Outcome of a transaction as returned by getTransactionStatus.
     */
    public enum TxStatus {
        COMMITED, ROLLBACKED, UNKNOWN
    }

    /**
     * 获取事务的状态
     *
     * @param txId 事务ID
     * @return COMMITED是已经成功提交事务类型的消息。
     * @return ROLLBACKED是发生异常之后，事务回滚的类型。
     */
    public TxStatus getTransactionStatus(Object ctxObject, String txId);

}
