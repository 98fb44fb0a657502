/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

public interface ServiceProxyFinder {
    Object findServiceProxy(Object target);
}
