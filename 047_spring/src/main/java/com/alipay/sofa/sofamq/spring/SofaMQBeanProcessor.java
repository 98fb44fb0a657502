/*
 * Hooks SOFAMQ into the Spring lifecycle. Before each bean is initialized, it passes the bean to a
 * BeanParser built over a producer manager and a consumer manager. The same object reports health
 * by asking both managers, starts the consumer manager when lazily activated, and stops both
 * managers when the context closes.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.Result;
import com.alipay.sofa.sofamq.client.ClientLoggerUtil;
import com.alipay.sofa.sofamq.client.MQUtil;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class SofaMQBeanProcessor implements BeanPostProcessor, HealthCheckCallback, LazyActivateBean, ApplicationListener<ContextClosedEvent> {
    private static final InternalLogger log       = ClientLoggerUtil.getClientLogger();

    private static final String   NOOP      = "noop";
    private static final String   EMPTY_STRING = "";

    private BeanParser beanParser;
    private ProducerManager producerManager;
    private ConsumerManager consumerManager;

    public SofaMQBeanProcessor(String endpoint, String schemaRegistryUrl) {
        this(endpoint, schemaRegistryUrl, MQUtil.getAppName());
    }

    /**
     * The app name is stored globally through MQUtil before the managers are built.
     */
    public SofaMQBeanProcessor(String endpoint, String schemaRegistryUrl, String appName) {
        log.info("set appName {}", appName);
        MQUtil.setAppName(appName);

        // A null registry URL, or "noop" in any case and with surrounding spaces, becomes the
        // empty string. For example, " NoOp " turns into "".
        if (schemaRegistryUrl == null || NOOP.equals(schemaRegistryUrl.trim().toLowerCase())) {
            schemaRegistryUrl = EMPTY_STRING;
        }

        this.producerManager = new ProducerManager(endpoint, schemaRegistryUrl);
        this.consumerManager = new ConsumerManager(endpoint, schemaRegistryUrl);
        this.beanParser = new BeanParser(this.producerManager, this.consumerManager);
    }

    /**
     * Whatever the parser returns replaces the bean Spring goes on to initialize.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return this.beanParser.parse(bean);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Result isHealthy() {
        // The && short-circuits, so consumers are not checked when producers are already unready.
        // Because of the consumer manager's per-consumer waits, this call can block for a long
        // time.
        if (this.producerManager.awaitHealthy() && consumerManager.awaitHealthy()) {
            String debugMessage = "[isHealthy] Producers and Consumers all ready";
            log.info(debugMessage);
            return Result.healthy();
        } else {
            String errMsg = "[isHealthy] Producers or Consumers exist unready";
            log.error(errMsg);
            return Result.unhealthy("[isHealthy] Producers or Consumers exist unready. Check details under sofa related directories or at logs/sofamq/common-error.log.");
        }
    }

    @Override
    public String getId() {
        return "SOFAMQ-HEALTH-CHECK";
    }

    /**
     * Only the consumer manager is started here, and only if it is not already running, so
     * repeated activation does not start it twice.
     */
    @Override
    public void activate() {
        if (!consumerManager.isRunning()) {
            consumerManager.start();
            log.info("start sofamq consumer manager");
        }
    }

    /**
     * Consumers are stopped before producers.
     */
    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        consumerManager.stop();
        producerManager.stop();
    }
}
