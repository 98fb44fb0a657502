/*
 * Registers a service with the registry once for each exposed connector in the injected server
 * config. publish first checks that the service has a definition whose interface class is set and
 * really is a Java interface, logging and returning otherwise. For each exposed connector it
 * builds a key from the interface name and unique id, plus data holding the local host address,
 * the connector port and an optional root resource path. It then passes both to the registry
 * service under the application name.
 */
package com.alipay.sofa.rest.server.service;

import com.alipay.sofa.rest.registry.common.utils.NetworkUtil;
import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.common.utils.ServiceIdGenerator;
import com.alipay.sofa.rest.config.SofaConfig;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.alipay.sofa.rest.server.ServerConfig;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.slf4j.Logger;

/**
 * service publisher
 *
 */
public class ServicePublisher {

    /** logger */
    private static final Logger logger = RestLoggerFactory.getLogger(ServicePublisher.class);

    // service配置
    private ServerConfig        serverConfig;

    @Inject
    public ServicePublisher(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public void publish(Service service) {
        // A null service or definition is dropped silently, with no warning.
        if (service == null || service.getDefinition() == null) {
            return;
        }
        if (service.getDefinition().getInterfaceClass() == null) {
            logger.warn(service.getDefinition()
                        + "without a interface ,so it will not publish to registry.");
            return;
        }
        if (!service.getDefinition().getInterfaceClass().isInterface()) {
            logger.warn(service + " has not an restful interface,so it will not publish to registry.");
            return;
        }
        // Each exposed connector yields its own registration carrying that connector's port, so
        // two exposed connectors register the same key twice with different ports.
        for (ServerConfig.Connector connector : this.serverConfig.getConnectors()) {
            if (!connector.isExposed()) {
                logger.warn(service.getDefinition().getInterfaceClass()
                            + " does not expose to registry center @" + connector);
                continue;
            }
            RegistryService.Key key = new RegistryService.Key(
                ServiceIdGenerator.generateServiceId(service.getDefinition().getInterfaceClass().getName(), service.getDefinition().getUniqueId()));

            RegistryService.Data data = new RegistryService.Data();
            data.setIp(NetworkUtil.getLocalAddress().getHostAddress());
            data.setPort(connector.getPort());
            // The data id reuses the key name, so the entry and its key carry the same identifier.
            data.setId(key.name());
            // The context path metadata is added only when a root resource path is set and
            // non-empty.
            if (!Strings.isNullOrEmpty(this.serverConfig.getRootResourcePath())) {
                data.setMetadata("context_path_key",
                    this.serverConfig.getRootResourcePath());
            }

            RegistryService registryService = null;
            // The lookup is repeated for every connector. A RuntimeException is logged and that
            // registration is skipped, so publish never fails because of it.
            try {
                registryService = ClusterService.getRegistryService();
            } catch (RuntimeException e) {
                logger.warn("Service publication function is disabled, cause by {}", e.getMessage());
            }
            if (registryService != null) {
                registryService.register(SofaConfig.getAppName(), key,
                    new RegistryService.Data[] { data });
            }
        }

    }

}
