package com.alipay.sofa.rpc.api.callback;

/**
 * 服务端异步的时候，结果的回调类 <br>
 * 最好外部设置线程池
 * <p>
 *
 * @deprecated 使用 {@link com.alipay.sofa.rpc.core.invoke.SofaResponseCallback} 代替
 */
@Deprecated
public interface SofaResponseCallback extends com.alipay.sofa.rpc.core.invoke.SofaResponseCallback {
}
