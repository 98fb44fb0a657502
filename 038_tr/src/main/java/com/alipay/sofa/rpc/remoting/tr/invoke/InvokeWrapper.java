package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.sofa.rpc.remoting.spi.InvokeService;

/**
 * One TR invoke type and the invoke service that performs it.
 */
public interface InvokeWrapper {

    String getInvokeType();

    InvokeService getInvokeService();
}
