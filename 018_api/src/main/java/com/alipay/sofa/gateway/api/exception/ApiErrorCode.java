/*
 * Lists the error kinds the API can report, each with a fixed numeric code and an English
 * description that callers read through getCode and getDesc. All codes are distinct.
 */
package com.alipay.sofa.gateway.api.exception;

/**
 * 错误码。
 *
 */
public enum ApiErrorCode {
    /**
     * -1 lies outside 601 and the 700 to 712 run used by every other constant, so it never clashes
     * with them.
     */
    UNKNOWN_ERROR(-1,"Unknown error"),
    GATEWAY_SIGN_CHECK_NOT_PAAS(601,"Gateway sign failed"),
    AUTHORIZATION_NOT_EXIST(700, "HTTP authentication not exist"),
    AUTHORIZATION_PARSE_ERROR(701, "HTTP authentication analysis exp"),
    SIGN_KEY_ID_NOT_EXIST(702, "HTTP authentication keyId not exist"),
    SIGN_CHECK_ERROR(703, "Server authentication failed"),
    GATEWAYURL_EMPTY(704, "Gateway endpiont is empty"),
    APPID_EMPTY(705, "APPID is empty"),
    SECRET_EMPTY(706, "Secres keys is empty"),
    GATEWAY_SIGN_CHECK_ERROR(707, "Gateway sign check failed"),
    CLIENT_SIGN_CHECH_ERROR(708, "Client sign check failed"),
    ENCRYPT_TYPE_EMPTY(709, "encrypt type empty"),
    ENCRYPT_KEY_EMPTY(710, "encrypt pubKey empty"),
    DECRYPT_ERROR(711, "decrypt error"),
    SSL_CONFIG_EMPTY(712, "ssl config is empty");

    private int code;
    private String desc;

    ApiErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
