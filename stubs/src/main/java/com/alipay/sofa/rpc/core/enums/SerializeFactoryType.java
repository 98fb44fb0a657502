/* Stand-in for the RPC core's serializer-factory kinds (sofa or generic). */
package com.alipay.sofa.rpc.core.enums;

public enum SerializeFactoryType {
    ALL_SOFA_SERIALIZER(1), ALL_GENERIC_SERIALIZER(2);

    private final int code;

    SerializeFactoryType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
