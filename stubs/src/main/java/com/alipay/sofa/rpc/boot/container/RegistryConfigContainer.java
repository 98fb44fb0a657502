/* Stand-in for the RPC Spring Boot starter's registry settings holder: a plain bean with no work
   of its own here. */
package com.alipay.sofa.rpc.boot.container;

public class RegistryConfigContainer {
}
