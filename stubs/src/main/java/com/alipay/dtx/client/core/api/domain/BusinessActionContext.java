/* Stand-in for the transaction coordinator client's (com.alipay.dtx) action context: the id of the transaction an action runs in. */
package com.alipay.dtx.client.core.api.domain;

public class BusinessActionContext {

    private final String txId;

    public BusinessActionContext(String txId) {
        this.txId = txId;
    }

    public String getTxId() {
        return txId;
    }
}
