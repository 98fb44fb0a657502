package com.alipay.sofa.gateway.api.internal.mapping;

import com.alipay.sofa.gateway.api.domain.response.ApiResponse;
import com.alipay.sofa.gateway.api.exception.ApiException;

/**
 * Turns a raw response body string into the requested ApiResponse subtype; failures surface as
 * ApiException.
 */
public interface Converter {
    /**
     * 将返回的字符串转换为Response对象
     *
     * @param rsp responseBody
     * @param clazz class type
     * @return T
     * @throws com.alipay.sofa.gateway.api.exception.ApiException
     *             ApiException
     */
    <T extends ApiResponse> T toResponse(String rsp, Class<T> clazz) throws ApiException;
}
