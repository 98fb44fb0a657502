/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.hook;

import com.alipay.sofa.runtime.spi.component.ServiceProxyFinder;
import com.alipay.sofa.runtime.spi.manager.ServiceProxyFinderManager;

import java.util.List;

public class DefaultServiceProxyFinderManager implements ServiceProxyFinderManager {
    private final List<ServiceProxyFinder> serviceProxyFinders;

    public DefaultServiceProxyFinderManager(List<ServiceProxyFinder> serviceProxyFinders) {
        this.serviceProxyFinders = serviceProxyFinders;
    }

    @Override
    public List<ServiceProxyFinder> getServiceProxyFinders() {
        return serviceProxyFinders;
    }
}
