package com.alipay.sofa.gateway.api.domain.request;

import com.alipay.sofa.gateway.api.domain.response.ApiResponse;

import java.util.Map;

/**
 * A definition class for openapi request</br>
 * </br>
 * 
 * api请求对象define
 * 
 */
public interface ApiRequest<T extends ApiResponse> {

    /**
     * 获取需要访问的接口请求地址
     * 例如： "/ibg/sofa/test"
     * 
     * @return
     */
     String getPath();

    /**
     * 需要访问的接口API方法名
     * 例如： "intf.virtual.test"
     * 
     * @return String
     */
    String getApiMethodName();

    /**
     * 业务参数
     * 
     * @return
     */
    @Deprecated
    Map<String, Object> getBizParams();

    /**
     * 业务参数
     *
     * @return
     */

    Object getBizParamObj();
    /**
     * API版本号
     * 
     * @return String
     */
    String getApiVersion();

    /**
     * 设置API版本号
     * 
     * @param apiVersion
     */
    void setApiVersion(String apiVersion);

    /**
     * 获取请求类型，例如GET/POST/PUT。
     *
     * @return String
     */
    String getRequestType();

    /**
     * 获取response Class
     * 
     * @return Class
     */
    Class<T> getResponseClass();

    /**
     * 用来获取IBGW_HEADERS参数
     * @return Map<String, String>
     */
    Map<String, String> getHeaderParams();

    /**
     * 是否需要客户端签名校验
     * @return boolean
     */
    boolean checkSign();

    /**
     * 是否需要开启3xx code自动跳转
     * @return boolean
     */
    boolean autoRedirect();

}
