/*
 * Kept so existing references still resolve: it extends TrBindingMethodInfo, but every accessor it
 * declares, for reliable callback, re-ack, retry and sync transaction, throws a RuntimeException
 * whose message points to AlipayTrBindingMethodInfo. Any code still calling them fails at runtime
 * instead of silently reading default values.
 */
package com.alipay.sofa.rpc.api.binding.tr;

@Deprecated
public class TrBindingMethodInfoExt extends TrBindingMethodInfo {

    @Deprecated
    public boolean isReliableCallback() {
        // Thrown on every call; no field is read or written, and the unchecked exception needs no
        // throws clause.
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public void setReliableCallback(boolean isReliableCallback) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public boolean isReAck() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public void setReAck(boolean isReAck) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public int getRetry() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public void setRetry(int retry) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public boolean isSyncTx() {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }

    @Deprecated
    public void setSyncTx(boolean isSyncTx) {
        throw new RuntimeException("该类已被废弃，请直接使用 AlipayTrBindingMethodInfo");
    }
}
