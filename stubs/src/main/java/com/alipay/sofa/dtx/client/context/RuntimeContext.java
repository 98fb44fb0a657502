/* Stand-in for the transaction coordinator client's per-thread context: the id of the transaction the thread runs in. */
package com.alipay.sofa.dtx.client.context;

public class RuntimeContext {

    private static final ThreadLocal<RuntimeContext> CONTEXT = ThreadLocal
                                                                 .withInitial(RuntimeContext::new);

    private String                                   txId;

    public static RuntimeContext getContext() {
        return CONTEXT.get();
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }
}
