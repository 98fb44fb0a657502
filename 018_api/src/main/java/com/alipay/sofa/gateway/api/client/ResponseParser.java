/*
 * Contract for turning a raw response string into a typed ApiResponse, and for exposing the target
 * class used when parsing.
 */
package com.alipay.sofa.gateway.api.client;

import com.alipay.sofa.gateway.api.domain.response.ApiResponse;
import com.alipay.sofa.gateway.api.exception.ApiException;

public interface ResponseParser<T extends ApiResponse> {

    /**
     * 反序列化响应串。
     */
    T parse(String rsp) throws ApiException;

    /**
     * 获取响应类型。
     */
    Class<T> getResponseClass() throws ApiException;
}
