package com.alipay.sofa.gateway.api.internal.encrypt;

/**
 * 安全加密类型
 */
public enum EncryptEnum {

    /** SM2 交换 SM4 密钥，SM4-CBC 加密报文 */
    SM2SM4
}
