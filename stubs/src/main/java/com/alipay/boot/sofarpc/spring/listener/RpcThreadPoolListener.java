/* Stand-in for the RPC client's Spring Boot support: a plain bean with no work of its own here. */
package com.alipay.boot.sofarpc.spring.listener;

public class RpcThreadPoolListener {
}
