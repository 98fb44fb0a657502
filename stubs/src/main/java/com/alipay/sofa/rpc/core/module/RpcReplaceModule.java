/* Stand-in for the RPC core's mark of a module that takes the place of another module. */
package com.alipay.sofa.rpc.core.module;

import com.google.inject.AbstractModule;

public interface RpcReplaceModule {

    Class<? extends AbstractModule> replacedTarget();
}
