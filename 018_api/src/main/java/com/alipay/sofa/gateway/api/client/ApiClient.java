package com.alipay.sofa.gateway.api.client;

import com.alipay.sofa.gateway.api.domain.request.ApiRequest;
import com.alipay.sofa.gateway.api.domain.response.ApiResponse;
import com.alipay.sofa.gateway.api.exception.ApiException;

/**
 * Rest 客户端
 */
public interface ApiClient {
    /**
     * 作为 Client 发起的服务调用, 调用对应的SOFAGW Server.
     */
    <T extends ApiResponse> T execute(ApiRequest<T> apiRequest) throws ApiException;

    <T extends ApiResponse> T execute(ApiRequest<T> apiRequest, int connectTimeoutMs, int readTimeoutMs)
                                                                                                       throws ApiException;

    /**
     * 与上接口的区别在于，响应由调用方提供的 parser 解析
     */
    <T extends ApiResponse> T execute(ApiRequest<T> apiRequest, ResponseParser<T> parser)
                                                                                         throws ApiException;

    <T extends ApiResponse> T execute(ApiRequest<T> apiRequest, ResponseParser<T> parser,
                                      int connectTimeoutMs, int readTimeoutMs);

    <T extends ApiResponse> T executeForString(ApiRequest<T> apiRequest) throws ApiException;

    <T extends ApiResponse> T executeForString(ApiRequest<T> apiRequest, int connectTimeoutMs,
                                               int readTimeoutMs) throws ApiException;
}
