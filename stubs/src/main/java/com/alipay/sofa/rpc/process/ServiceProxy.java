/* Stand-in for the RPC core's consumer proxy: the handler behind a reference's proxy, called for every method
 * but those of Object. */
package com.alipay.sofa.rpc.process;

import java.lang.reflect.InvocationHandler;

public interface ServiceProxy extends InvocationHandler {
}
