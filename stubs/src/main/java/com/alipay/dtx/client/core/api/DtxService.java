/* Stand-in for the transaction coordinator client (com.alipay.dtx): starts a transaction nested under a parent and binds it to the calling thread; no coordinator is contacted. */
package com.alipay.dtx.client.core.api;

import com.alipay.sofa.dtx.client.context.RuntimeContext;

import java.util.Map;
import java.util.UUID;

public class DtxService {

    /**
     * Joins the thread's transaction when it already runs under parentTxId's tree, else starts a
     * new one whose id is parentTxId followed by a fresh suffix.
     */
    public String startRequires(String parentTxId, Map<String, Object> properties) {
        RuntimeContext context = RuntimeContext.getContext();
        String txId = context.getTxId();
        if (txId == null || parentTxId == null || !txId.startsWith(parentTxId)) {
            txId = (parentTxId == null ? "" : parentTxId + "-")
                   + UUID.randomUUID().toString().replace("-", "");
            context.setTxId(txId);
        }
        return txId;
    }
}
