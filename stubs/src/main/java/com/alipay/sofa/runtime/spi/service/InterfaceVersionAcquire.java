/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.service;

public interface InterfaceVersionAcquire {
    String getInterfaceVersion();
}
