/*
 * Holds two per-request switches, encryption of the request and detailed error responses, for
 * concrete request types that still supply the remaining ApiRequest methods.
 */
package com.alipay.sofa.gateway.api.domain.request;

import com.alipay.sofa.gateway.api.domain.response.ApiResponse;

/**
 * 抽象API请求对象
 * 
 */
public abstract class AbstractApiRequest<T extends ApiResponse> implements
                                                                ApiRequest<T> {

    /**
     * 请求是否需要加密
     */
    private boolean needEncrypt = false;

    /**
     * 响应是否返回详细错误
     */
    private boolean needDetailResponse = false;

    public boolean needEncrypt() {
        return this.needEncrypt;
    }

    public void setNeedEncrypt(boolean needEncrypt) {
        this.needEncrypt = needEncrypt;
    }

    /**
     * Stays false unless setNeedDetailResponse(true) is called before the request is used.
     */
    public boolean needDetailResponse() {
        return this.needDetailResponse;
    }

    public void setNeedDetailResponse(boolean needDetailResponse) {
        this.needDetailResponse = needDetailResponse;
    }
}
