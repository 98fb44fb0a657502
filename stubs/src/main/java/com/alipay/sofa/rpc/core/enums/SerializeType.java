/* Stand-in for the RPC core's serialization kinds. */
package com.alipay.sofa.rpc.core.enums;

public enum SerializeType {
    HESSIAN, HESSIAN2, JAVA
}
