/*
 * Creates per-method metadata holders for TR bindings and copies method-level flags into them. The
 * two holders are created first and then passed to postProcessMethodInfo. That method acts only on
 * extended method info, and it casts the async holder to the subtype that createAsyncMethodSpecial
 * returns.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;

/**
 *binding方法级配置
 */
public class TrBindingMethodHook implements
                                BindingMethodHook<AsyncMethodSpecial, MethodSpecial, TrBindingMethodInfo> {

    /** 
     * @see com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook#createAsyncMethodSpecial(com.alipay.sofa.rpc.api.binding.RpcBindingMethodInfo)
     */
    @Override
    public AsyncMethodSpecial createAsyncMethodSpecial(TrBindingMethodInfo info) {
        // Returns the extended async holder whatever the info is; postProcessMethodInfo later
        // casts it back to that subtype.
        return new AlipayAsyncMethodSpecial();
    }

    /** 
     * @see com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook#createMethodSpecial(com.alipay.sofa.rpc.api.binding.RpcBindingMethodInfo)
     */
    @Override
    public MethodSpecial createMethodSpecial(TrBindingMethodInfo info) {
        // A plain holder; postProcessMethodInfo below never writes to it.
        return new MethodSpecial();
    }

    /** 
     * @see com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook#postProcessMethodInfo(com.alipay.sofa.rpc.core.context.AsyncMethodSpecial, com.alipay.sofa.rpc.core.context.MethodSpecial, com.alipay.sofa.rpc.api.binding.RpcBindingMethodInfo, boolean)
     */
    @Override
    public void postProcessMethodInfo(AsyncMethodSpecial asyncMethodSpecialin,
                                      MethodSpecial methodSpecial, TrBindingMethodInfo info,
                                      boolean isInBinding) {
        // Non-extended method info leaves both holders unchanged.
        if (!(info instanceof AlipayTrBindingMethodInfo)) {
            return;
        }

        AlipayTrBindingMethodInfo infoExt = (AlipayTrBindingMethodInfo) info;
        // Throws ClassCastException if the async holder did not come from
        // createAsyncMethodSpecial.
        AlipayAsyncMethodSpecial asyncMethodSpecial = (AlipayAsyncMethodSpecial) asyncMethodSpecialin;
        // The reference side also takes the reliable-callback and sync-transaction flags, while
        // the service side copies only re-ack and retry.
        if (isInBinding) {
            asyncMethodSpecial.setReliableCallback(infoExt.isReliableCallback());
            asyncMethodSpecial.setReAck(infoExt.isReAck());
            asyncMethodSpecial.setRetry(infoExt.getRetry());
            asyncMethodSpecial.setSyncTx(infoExt.isSyncTx());
        } else {
            asyncMethodSpecial.setReAck(infoExt.isReAck());
            asyncMethodSpecial.setRetry(infoExt.getRetry());

        }
    }
}
