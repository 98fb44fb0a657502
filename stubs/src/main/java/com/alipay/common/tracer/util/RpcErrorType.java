/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.util;

public enum RpcErrorType {
    BIZ_ERROR, UNKNOWN_ERROR, TIMEOUT_ERROR, ADDRESS_ROUTE_ERROR, SERIALIZE_ERROR
}
