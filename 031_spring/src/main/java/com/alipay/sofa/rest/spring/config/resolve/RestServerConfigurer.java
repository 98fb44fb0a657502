package com.alipay.sofa.rest.spring.config.resolve;

import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.common.utils.Assert;
import com.alipay.sofa.rest.server.ServerConfig;
import com.alipay.sofa.rest.server.ServerConfigBuilder;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;
import com.google.common.collect.Lists;

import org.springframework.beans.factory.InitializingBean;

/**
 * Bean of the rest-server tag: applies port, root path and worker threads to the server config of
 * the bootstrap, before the bootstrap starts.
 */
public class RestServerConfigurer implements InitializingBean, RestBootstrapAware {

    private RestBootstrap bootstrap;

    private Integer       port;

    private String        rootPath;

    private Integer       threads;

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = (RestBootstrap) bootstrap;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setThreads(Integer threads) {
        this.threads = threads;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(bootstrap, "rest-server needs the rest bootstrap!");
        ServerConfig serverConfig = bootstrap.getRestServerConfig();
        ServerConfigBuilder builder = ServerConfigBuilder.create(serverConfig).setRootPath(rootPath)
            .setThreads(threads != null ? threads : serverConfig.getExecutorThreadCount());
        if (port != null) {
            ServerConfig.Connector connector = new ServerConfig.Connector();
            connector.setPort(port);
            builder.setConnectors(Lists.newArrayList(connector));
        }
        builder.build();
    }
}
