/*
 * Verification outcome: MistHttpHandler retries only on ERROR, while FAIL and SUCCESS end the
 * loop.
 */
package com.alipay.sofa.rpc.model.provider;

public enum HttpIdentifyStatusEnum {
    ERROR,

    FAIL,

    SUCCESS
}
