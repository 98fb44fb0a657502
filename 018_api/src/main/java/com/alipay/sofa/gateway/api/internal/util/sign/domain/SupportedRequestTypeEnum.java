/*
 * Lists the four HTTP methods that signature checking accepts, each with a method code and a
 * readable description, and looks up the constant from either string.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.domain;

import com.alipay.sofa.gateway.api.internal.util.StringUtils;

/**
 * 签名校验支持的请求类型的枚举
 */
public enum SupportedRequestTypeEnum {

    GET("GET", "HTTP GET"), POST("POST", "HTTP POST"), PUT("PUT", "HTTP PUT"), DELETE("DELETE", "HTTP DELETE");

    private String code;
    private String description;

    /**
     * 构造方法
     *
     * @param code        code
     * @param description 描述
     */
    private SupportedRequestTypeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Returns the first constant whose code matches under StringUtils.equals; for example "POST"
     * gives POST. No match returns null, so callers must check for it.
     */
    public static SupportedRequestTypeEnum getByCode(String code) {
        for (SupportedRequestTypeEnum each : SupportedRequestTypeEnum.values()) {
            if (StringUtils.equals(code, each.getCode())) {
                return each;
            }
        }
        return null;
    }

    /**
     * The same lookup against descriptions: "HTTP PUT" gives PUT, and no match gives null.
     */
    public static SupportedRequestTypeEnum getByDescription(String description) {

        for (SupportedRequestTypeEnum each : SupportedRequestTypeEnum.values()) {
            if (StringUtils.equals(description, each.getDescription())) {
                return each;
            }
        }
        return null;
    }

    /**
     * 获取code
     *
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取description
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }
}
