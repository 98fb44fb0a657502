/* Stand-in for the remoting layer's TR extension of a processor: the answer when its pool rejects a request. */
package com.alipay.remoting.rpc.tr.protocol;

public interface TrCustomProcessor<T> {

    Object onRejectedExecutionException(T request);
}
