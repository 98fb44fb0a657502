/*
 * Spring listener that starts the RestBootstrap once an ApplicationContext publishes
 * ContextRefreshedEvent. In the SOFA Boot environment, as SofaConfig reports it, the event is
 * ignored and startRest has to be called some other way. The AtomicBoolean makes bootstrap.start
 * run at most once per notifier, even when several contexts refresh (a parent and a child, say) or
 * calls race. Later calls only log. getOrder returns 110, which places it among Spring's other
 * ordered listeners; lower values run first.
 */
package com.alipay.sofa.rest.spring.lifecycle;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.config.SofaConfig;
import com.alipay.sofa.rest.log.RestLoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SmartApplicationListener;

/**
 * start rest once the application context is refreshed
 */
public class SofaRestDeployedNotifier implements SmartApplicationListener {
    private static final Logger logger          = RestLoggerFactory
                                                    .getLogger(SofaRestDeployedNotifier.class);

    private RestBootstrap       bootstrap;
    private AtomicBoolean       isStarted       = new AtomicBoolean(false);

    public SofaRestDeployedNotifier(RestBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Exact class match, so subclasses of ContextRefreshedEvent are not delivered here.
        return eventType == ContextRefreshedEvent.class;
    }

    @Override
    public boolean supportsSourceType(Class<?> sourceType) {
        // Any context type qualifies, so a child context refresh also reaches onApplicationEvent;
        // the start guard absorbs the repeat.
        return ApplicationContext.class.isAssignableFrom(sourceType);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (SofaConfig.isSofaBootEnv()) {
            return;
        }

        startRest();
    }

    public void startRest() {
        // compareAndSet lets only the first caller through, without locking.
        if (isStarted.compareAndSet(false, true)) {
            bootstrap.start();
        } else {
            logger.info("SOFA REST has started!");
        }
    }

    @Override
    public int getOrder() {
        return 110;
    }
}
