package com.alipay.sofa.service.hsf.service.tbremoting;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.exception.HSFException;

/**
 * 带请求信息的异步调用结果回调接口
 */
@Deprecated
public interface SofaTrResponseCallback {

    /**
     * 正常返回结果。
     */
    void onAppResponse(Object appResponse, String methodName, HSFRequest hsfRequest);

    /**
     * 业务异常表示调用成功，业务实现存在异常。
     */
    void onAppException(Throwable throwable, String methodName, HSFRequest hsfRequest);

    /**
     * HSF异常表示调用时异常
     */
    void onHSFException(HSFException hsfException, String methodName, HSFRequest hsfRequest);
}
