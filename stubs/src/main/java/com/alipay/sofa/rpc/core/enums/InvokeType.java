/* Stand-in for the RPC core's invoke types. */
package com.alipay.sofa.rpc.core.enums;

public enum InvokeType {
    SYNC("sync"), ONEWAY("oneway"), FUTURE("future"), CALLBACK("callback");

    private final String code;

    InvokeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
