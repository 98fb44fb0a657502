package com.alipay.sofa.rest.spring.config.resolve;

import com.alipay.sofa.rest.Bootstrap;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.client.ClientConfig;
import com.alipay.sofa.rest.common.utils.Assert;
import com.alipay.sofa.rest.spring.context.RestBootstrapAware;

import org.springframework.beans.factory.InitializingBean;

/**
 * Bean of the rest-client tag: applies the connection pool, timeouts, async threads and retries to
 * the client config of the bootstrap, before the client is built.
 */
public class RestClientConfigurer implements InitializingBean, RestBootstrapAware {

    private RestBootstrap bootstrap;

    private Integer       connections;

    private Integer       connectTimeout;

    private Integer       socketTimeout;

    private Integer       threadPoolSize;

    private Integer       retryCount;

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = (RestBootstrap) bootstrap;
    }

    public void setConnections(Integer connections) {
        this.connections = connections;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setThreadPoolSize(Integer threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(bootstrap, "rest-client needs the rest bootstrap!");
        ClientConfig clientConfig = bootstrap.getRestClientConfig();
        if (connections != null) {
            clientConfig.setConnections(connections);
        }
        if (connectTimeout != null) {
            clientConfig.setConnectTimeout(connectTimeout);
        }
        if (socketTimeout != null) {
            clientConfig.setSocketTimeout(socketTimeout);
        }
        if (threadPoolSize != null) {
            clientConfig.setThreadPoolSize(threadPoolSize);
        }
        if (retryCount != null) {
            clientConfig.setRetryCount(retryCount);
        }
    }
}
