/* Stand-in for the RPC Spring Boot starter's provider settings helper: a plain bean with no work
   of its own here. */
package com.alipay.sofa.rpc.boot.runtime.adapter.helper;

public class ProviderConfigHelper {
}
