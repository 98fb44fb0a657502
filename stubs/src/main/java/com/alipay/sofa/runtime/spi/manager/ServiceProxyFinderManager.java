/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.component.ServiceProxyFinder;

import java.util.List;

public interface ServiceProxyFinderManager {
    List<ServiceProxyFinder> getServiceProxyFinders();
}
