/*
 * Circuit states kept in each context's atomic status; HALFOPEN admits one probe request.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

public enum CircuitBreakerStatusEnum {
    CLOSE,
    OPEN,
    HALFOPEN,
}
