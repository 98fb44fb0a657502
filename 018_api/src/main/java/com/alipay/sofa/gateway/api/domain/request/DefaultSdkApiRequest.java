/*
 * A generic request whose business parameters, parameter object and headers live in mutable hash
 * maps that the getters return directly, so callers fill them in place. Path, version (default
 * "1.0") and request type (default "GET") are set through setters, as are three switches: client
 * signature check (on), encryption (off) and automatic redirect (on). The API method name is
 * always "DEFAULT" and responses are always typed as DefaultSdkApiResponse.
 */
package com.alipay.sofa.gateway.api.domain.request;

import com.alipay.sofa.gateway.api.domain.response.DefaultSdkApiResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 默认对象，类json方式做。
 *
 */
public class DefaultSdkApiRequest extends AbstractApiRequest<DefaultSdkApiResponse> {

    /**
     * getBizParams returns this map itself, so entries a caller puts into the returned map become
     * part of the request.
     */
    Map<String, Object> params = new HashMap<String, Object>();

    /**
     * A map separate from params, handed out as a plain Object by getBizParamObj; filling one does
     * not fill the other.
     */
    Map<String, Object> paramObj = new HashMap<String, Object>();

    Map<String, String> headers = new HashMap<String, String>();

    /**
     * Stays null until setPath is called.
     */
    private String path;

    private String apiVersion = "1.0";

    private String requestType = "GET";

    private boolean clientCheckSign = true;

    /**
     * This class keeps its own flag and overrides both needEncrypt and setNeedEncrypt, so the
     * inherited field is not read or written through this class.
     */
    private boolean needEncrypt = false;

    private boolean autoRedirect = true;


    /**
     * @return String
     */
    @Override
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        // Removes one leading slash only: "/ibg/sofa/test" becomes "ibg/sofa/test", while "//x"
        // becomes "/x". A null argument throws NullPointerException from startsWith.
        this.path = path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * @return String
     */
    @Override
    public String getApiMethodName() {
        return "DEFAULT";
    }

    /**
     * @return
     */
    @Override
    public Map<String, Object> getBizParams() {
        return params;
    }


    @Override
    public Object getBizParamObj() {
        return paramObj;
    }
    /**
     * @return String
     */
    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * @return String
     */
    @Override
    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * @return DefaultSdkApiResponse Class
     */
    @Override
    public Class<DefaultSdkApiResponse> getResponseClass() {
        return DefaultSdkApiResponse.class;
    }

    /**
     * 用来获取业务HEADERS参数
     * @return
     */
    @Override
    public Map<String, String> getHeaderParams() {
        return headers;
    }

    /**
     * 是否需要客户端签名校验
     * @return boolean
     */
    public boolean checkSign() {
        // Defaults to true, so signature checking stays on unless setClientCheckSign(false) is
        // called.
        return clientCheckSign;
    }

    /**
     * 是否需要开启跳转设置
     * @return boolean
     */
    @Override
    public boolean autoRedirect() {
        return  this.autoRedirect;
    }

    /**
     * 请求是否需要加密
     *
     * @return boolean
     */
    @Override
    public boolean needEncrypt() {
        return this.needEncrypt;
    }

    public void setNeedEncrypt(boolean needEncrypt) {
        this.needEncrypt = needEncrypt;
    }

    public void setClientCheckSign(boolean clientCheckSign) {
        this.clientCheckSign = clientCheckSign;
    }

    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }
}
