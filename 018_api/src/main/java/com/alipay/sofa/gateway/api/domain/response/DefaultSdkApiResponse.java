package com.alipay.sofa.gateway.api.domain.response;

/**
 * 默认对象，用来处理结果。
 *
 */
public class DefaultSdkApiResponse extends ApiResponse {

}
