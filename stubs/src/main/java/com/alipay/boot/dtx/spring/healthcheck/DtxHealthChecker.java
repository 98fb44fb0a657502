/* Stand-in for the distributed-transaction client's Spring Boot health check: a plain bean with no work of its own here. */
package com.alipay.boot.dtx.spring.healthcheck;

public class DtxHealthChecker {
}
