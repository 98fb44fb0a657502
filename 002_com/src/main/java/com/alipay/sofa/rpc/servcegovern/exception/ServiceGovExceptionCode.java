package com.alipay.sofa.rpc.servcegovern.exception;

/**
 * 服务治理异常code
 */
public class ServiceGovExceptionCode {

    /**
     * 服务降级异常code
     */
    public static final int DowngradeCode               = 502;

    /**
     * 熔断异常code
     */
    public static final int CircuitBreakerCode          = 502;
}
