/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer;

/** Keys of the baggage that travels with a call. */
public enum PenAttrKeyEnum {
    LOAD_TEST_UID("loadTestUid");

    private final String code;

    PenAttrKeyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
