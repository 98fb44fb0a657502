/*
 * Base server that keeps a set of registered services and hands them to a ServicePublisher. A
 * service registered while state is above 2 is published at once; one registered earlier is only
 * stored. Non-empty unique ids must differ, ignoring case. stop only empties the set.
 */
package com.alipay.sofa.rest.server;

import com.alipay.sofa.rest.State;
import com.alipay.sofa.rest.server.service.Service;
import com.alipay.sofa.rest.server.service.ServicePublisher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract rest server.
 *
 */
public abstract class AbstractRestServer implements Server, State {
    private Set<Service>   services = Sets.newHashSet();

    /**
     * Numeric lifecycle state shared with subclasses: above 2 makes registration publish
     * immediately, and 8 or more makes publishService throw.
     */
    protected int          state    = 0;

    private ServicePublisher servicePublisher;

    public AbstractRestServer(ServicePublisher servicePublisher) {
        this.servicePublisher = servicePublisher;
    }

    /**
     * Defaults to the loader of the runtime subclass, because getClass() returns the concrete
     * type.
     */
    private ClassLoader componentClassLoader = getClass().getClassLoader();

    @Override
    public Collection<Service> getServices() {
        return services;
    }

    @Override
    public void registerService(Service service) {
        // A null service is ignored silently rather than rejected.
        if (service == null) {
            return;
        }
        // Services with a null or empty uniqueId skip the duplicate check and may coexist; an
        // incoming "OrderSvc" is rejected when "ordersvc" is already registered.
        if (!Strings.isNullOrEmpty(service.getDefinition().getUniqueId())) {
            for (Service s : services) {
                if (Strings.isNullOrEmpty(s.getDefinition().getUniqueId())) {
                    continue;
                }
                /* 不允许注册 uniqueId 重复（忽略大小写）的服务 */
                boolean duplicated = StringUtils.equalsIgnoreCase(s.getDefinition().getUniqueId(),
                    service.getDefinition().getUniqueId());
                if (duplicated) {
                    throw new IllegalStateException("service uniqueId:"
                                                    + s.getDefinition().getUniqueId()
                                                    + " is already existed!" + s.getDefinition());
                }
            }
        }
        // The service is added before publishing, so it stays in the set even if publishService
        // throws.
        services.add(service);
        if (state > 2) {
            publishService(service);
        }
    }

    protected void publishService(Service service) {
        Preconditions.checkState(state < 8, "Rest server state is stopped!");
        servicePublisher.publish(service);
    }

    public ClassLoader getComponentClassLoader() {
        return componentClassLoader;
    }

    public void setComponentClassLoader(ClassLoader componentClassLoader) {
        this.componentClassLoader = componentClassLoader;
    }

    @Override
    public void stop() {
        // Only clears the registry; nothing here unpublishes services that were already published.
        services.clear();
    }

}
