/* Stand-in for the RPC core's remote-call template: one call of a consumer's method, sent out over the protocol
 * the consumer imports (the process service implements it). */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.lang.reflect.Method;

public interface RPCProtocolTemplateService {

    Object call(ServiceMetadata metadata, Method method, Object[] args) throws Throwable;
}
