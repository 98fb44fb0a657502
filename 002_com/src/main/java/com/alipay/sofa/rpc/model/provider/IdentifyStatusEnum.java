/*
 * The three status values an IdentifyResult can carry: IGNORE, REJECT and SUCCESS.
 */
package com.alipay.sofa.rpc.model.provider;

public enum IdentifyStatusEnum {
    IGNORE,
    REJECT,
    SUCCESS;
}
