/*
 * Spring hook that connects the sofamq producer and consumer managers to the application context.
 * Every bean passes through BeanParser before initialization, the consumer manager starts on lazy
 * activation, and both managers stop when the context closes.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.sofamq.client.ClientLoggerUtil;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class SofaMQBeanProcessor implements BeanPostProcessor, LazyActivateBean,
                                ApplicationListener<ContextClosedEvent> {

    private static final InternalLogger log = ClientLoggerUtil.getClientLogger();

    private static final String  NOOP = "noop";

    private static final String  EMPTY_STRING = "";

    private BeanParser           beanParser;

    private ProducerManager      producerManager;

    private ConsumerManager      consumerManager;


    /**
     * A null or noop schema registry URL, in any case and with surrounding spaces ignored, becomes
     * the empty string before the managers are built; for example " NoOp " is treated like noop.
     */
    public SofaMQBeanProcessor(String endpoint, String schemaRegistryUrl) {
        if (schemaRegistryUrl == null
            || NOOP.equals(schemaRegistryUrl.trim().toLowerCase())) {
            schemaRegistryUrl = EMPTY_STRING;
        }


        producerManager = new ProducerManager(endpoint, schemaRegistryUrl);
        consumerManager = new ConsumerManager(endpoint, schemaRegistryUrl);
        // The parser gets the same two manager instances that activate and the close listener
        // later start and stop.
        beanParser = new BeanParser(producerManager, consumerManager);
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        // Whatever BeanParser returns replaces the bean in the Spring context for the remaining
        // initialization steps.
        return beanParser.parse(bean);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }

    @Override
    public void activate() {
        // The isRunning guard means repeated activate calls start the consumer manager only once.
        if (!consumerManager.isRunning()) {
            consumerManager.start();
            log.info("start sofamq consumer manager");
        }
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // Consumers are stopped before producers.
        consumerManager.stop();
        producerManager.stop();
    }
}
