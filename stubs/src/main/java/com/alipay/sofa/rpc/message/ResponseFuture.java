/* Stand-in for the RPC core's future of an asynchronous call. */
package com.alipay.sofa.rpc.message;

import java.util.concurrent.Future;

public interface ResponseFuture<V> extends Future<V> {
}
