/* Stand-in for the RPC core's pluggable registry of a binding, declared as a Spring bean or class name; bindings
 * carry the registries they are published to. */
package com.alipay.sofa.rpc.core.registry;

public interface RpcRegistry {

    /** the data id the registry is known by */
    String getName();
}
