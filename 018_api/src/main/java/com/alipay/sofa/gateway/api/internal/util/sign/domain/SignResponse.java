package com.alipay.sofa.gateway.api.internal.util.sign.domain;

import java.util.HashMap;

/**
 * 签名结果，包含签名值、时间戳和消息体摘要等头信息
 */
public class SignResponse<K, V> extends HashMap<K, V> {
}
