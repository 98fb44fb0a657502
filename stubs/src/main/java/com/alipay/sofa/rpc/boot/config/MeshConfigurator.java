/* Stand-in for the RPC Spring Boot starter's mesh configurator: a plain bean with no work of its
   own here. */
package com.alipay.sofa.rpc.boot.config;

public class MeshConfigurator {
}
