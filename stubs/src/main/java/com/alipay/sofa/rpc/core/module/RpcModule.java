/* Stand-in for the RPC core's Guice module base; modules are listed in META-INF/services/com.alipay.sofa.rpc.core.module.RpcModule. */
package com.alipay.sofa.rpc.core.module;

import com.google.inject.AbstractModule;

public abstract class RpcModule extends AbstractModule {
}
