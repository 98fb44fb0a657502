/*
 * Wires the elastic proxy when the runtime reports that the application has started. It subscribes
 * to a remote ElasticService, stores that reference in the static ElasticClient.proxy, then
 * publishes the local implementation. An atomic flag limits this to the first matching event per
 * listener instance.
 */
package com.alipay.sofa.rpc.elastic.listener;

import com.alipay.sofa.rpc.elastic.ElasticService;
import com.alipay.sofa.rpc.elastic.api.ElasticClient;
import com.alipay.sofa.rpc.elastic.process.ElasticProcesser;
import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 代理弹射
 *
 */
public class ElasticProxyListener implements SofaRuntimeEventListener {

    private static final Log             logger                  = LogFactory
                                                                     .getLog(ElasticProxyListener.class);
    /**
     * Set by the first compareAndSet, so repeated or concurrent started events do the wiring only
     * once; nothing resets it.
     */
    private AtomicBoolean                initflag                = new AtomicBoolean(false);

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        ClientFactory clientFactory = event.sofaRuntimeContext.getClientFactory();
        String appName = event.sofaRuntimeContext.getAppName();
        AppConfiguration appConfig = event.sofaRuntimeContext.getAppConfiguration();

        processElastic(appName, clientFactory, appConfig);
    }

    /**
     * 1、对接代理sub\pub 
     * @param appName
     * @param clientFactory
     */
    private void processElastic(String appName, ClientFactory clientFactory,
                                AppConfiguration appConfig) {
        // Only the caller that flips the flag from false to true runs the body; if sub or pub
        // throws, the flag stays set and no later event retries.
        if (initflag.compareAndSet(false, true)) {
            ElasticProcesser elasticProcesser = new ElasticProcesser(clientFactory);

            // sub
            ElasticService service = elasticProcesser.sub(appName, appConfig);
            logger.info("ElasticService has subscribed");

            // 赋值
            ElasticClient.proxy = service;

            // Publishing comes after the assignment, so ElasticClient.proxy is already set when
            // the local service is exposed.
            elasticProcesser.pub(appName, appConfig);
            logger.info("ElasticService has published");
        }
    }

    @Override
    public int getOrder() {
        return 20;
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

}
