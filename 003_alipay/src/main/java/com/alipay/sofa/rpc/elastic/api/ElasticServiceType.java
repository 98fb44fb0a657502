package com.alipay.sofa.rpc.elastic.api;

/**
 * Kinds of elastic forwarding, each named by the ElasticService method that carries it. NULL
 * (no method name) matches no call.
 */
public enum ElasticServiceType {
    NULL("\u0000"), RPC("proxyRpc"), MESSAGE("proxyMsg"), ANTQ("proxyAntq");

    private final String methodName;

    ElasticServiceType(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
