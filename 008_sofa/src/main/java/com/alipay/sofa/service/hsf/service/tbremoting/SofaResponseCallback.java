package com.alipay.sofa.service.hsf.service.tbremoting;

import com.taobao.hsf.exception.HSFException;

/**
 * 异步调用结果回调接口
 */
@Deprecated
public interface SofaResponseCallback {

    /**
     * 正常返回结果。
     */
    void onAppResponse(Object appResponse, String methodName);

    /**
     * 业务异常表示调用成功，业务实现存在异常。
     */
    void onAppException(Throwable throwable, String methodName);

    /**
     * HSF异常表示调用时异常
     */
    void onHSFException(HSFException hsfException, String methodName);
}
