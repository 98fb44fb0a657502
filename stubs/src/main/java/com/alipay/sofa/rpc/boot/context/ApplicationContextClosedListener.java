/* Stand-in for the RPC Spring Boot starter's context-closed listener: a plain bean with no work
   of its own here. */
package com.alipay.sofa.rpc.boot.context;

public class ApplicationContextClosedListener {
}
