/*
 * Registers an application's health-check callbacks with HealthCheckCallbackManager as the
 * container initializes beans. Beans implementing the service-API callback interfaces are wrapped
 * in inner adapters, which turn a boolean check plus a failure message into the runtime API's
 * Result. Each adapter is filed under appName. The checks are separate rather than chained, so a
 * bean implementing several interfaces is registered once per interface. The original bean is
 * returned unwrapped, so the container keeps using that object.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.Result;
import com.alipay.sofa.runtime.health.HealthCheckCallbackManager;
import com.alipay.sofa.service.api.component.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.service.api.component.LazyActivateComponentHealthCheckCallback;
import com.alipay.sofa.service.api.event.HealthCheckStartUpCallback;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class HealthCheckComponentCallbackPostProcessor implements BeanPostProcessor {

    public String appName;

    /**
     * appName decides under which application every adapter from this processor is registered.
     */
    public HealthCheckComponentCallbackPostProcessor(String appName) {
        this.appName = appName;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        // The imported EagerActivateComponentHealthCheckCallback is the service-API type. The
        // adapter implements the runtime-API interface of the same simple name, which is spelled
        // out in full below.
        if (bean instanceof EagerActivateComponentHealthCheckCallback) {
            HealthCheckCallbackManager
                .addEagerActivateComponentHealthCheckCallback(
                    appName,
                    new EagerActivateComponentHealthCheckCallbackAdapter(
                        (EagerActivateComponentHealthCheckCallback) bean));
        }
        if (bean instanceof LazyActivateComponentHealthCheckCallback) {
            HealthCheckCallbackManager.addLazyActivateComponentHealthCheckCallback(appName,
                new LazyActivateComponentHealthCheckCallbackAdapter(
                    (LazyActivateComponentHealthCheckCallback) bean));
        }
        // Start-up callbacks go through addHealthCallback rather than either of the
        // component-specific registration methods.
        if (bean instanceof HealthCheckStartUpCallback) {
            HealthCheckCallbackManager.addHealthCallback(appName,
                new HealthCheckCallbackAdapter((HealthCheckStartUpCallback) bean));
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }

    /**
     * Adapts a start-up callback to the runtime HealthCheckCallback, passing its id through
     * unchanged.
     */
    public class HealthCheckCallbackAdapter implements HealthCheckCallback {
        private HealthCheckStartUpCallback healthCheckStartUpCallback;

        public HealthCheckCallbackAdapter(HealthCheckStartUpCallback healthCheckStartUpCallback) {
            this.healthCheckStartUpCallback = healthCheckStartUpCallback;
        }

        @Override
        public Result isHealthy() throws Exception {
            // failMsg is asked for only when the check fails. For example, a callback returning
            // false with message m gives Result.unhealthy(m). Exceptions from the wrapped check
            // propagate to the caller.
            if (healthCheckStartUpCallback.isHealthy()) {
                return Result.healthy();
            }
            return Result.unhealthy(healthCheckStartUpCallback.failMsg());
        }

        @Override
        public String getId() {
            return healthCheckStartUpCallback.getId();
        }
    }

    /**
     * Follows the same pattern for eagerly activated components: the wrapped boolean becomes
     * healthy, or unhealthy with that component's failure message.
     */
    public class EagerActivateComponentHealthCheckCallbackAdapter implements
                                                                 com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback {
        private EagerActivateComponentHealthCheckCallback eagerActivateComponentHealthCheckCallback;

        public EagerActivateComponentHealthCheckCallbackAdapter(EagerActivateComponentHealthCheckCallback eagerActivateComponentHealthCheckCallback) {
            this.eagerActivateComponentHealthCheckCallback = eagerActivateComponentHealthCheckCallback;

        }

        @Override
        public Result isEagerActivateComponentHealthy() throws Exception {
            if (eagerActivateComponentHealthCheckCallback.isEagerActivateComponentHealthy()) {
                return Result.healthy();
            }
            return Result.unhealthy(eagerActivateComponentHealthCheckCallback
                .eagerActivateComponentHealthyFailMsg());
        }

        @Override
        public String eagerActivateComponentHealthyId() {
            return eagerActivateComponentHealthCheckCallback.eagerActivateComponentHealthyId();
        }
    }

    /**
     * Lazy-activation counterpart, which maps isLazyActivateComponentHealthy and its failure
     * message to a Result in the same way.
     */
    public class LazyActivateComponentHealthCheckCallbackAdapter implements
                                                                com.alipay.sofa.runtime.api.healthcheck.LazyActivateComponentHealthCheckCallback {
        private LazyActivateComponentHealthCheckCallback lazyActivateComponentHealthCheckCallback;

        public LazyActivateComponentHealthCheckCallbackAdapter(LazyActivateComponentHealthCheckCallback lazyActivateComponentHealthCheckCallback) {
            this.lazyActivateComponentHealthCheckCallback = lazyActivateComponentHealthCheckCallback;

        }

        @Override
        public Result isLazyActivateComponentHealthy() throws Exception {
            if (lazyActivateComponentHealthCheckCallback.isLazyActivateComponentHealthy()) {
                return Result.healthy();
            }
            return Result.unhealthy(lazyActivateComponentHealthCheckCallback
                .lazyActivateComponentHealthyFailMsg());
        }

        @Override
        public String lazyActivateComponentHealthyId() {
            return lazyActivateComponentHealthCheckCallback.lazyActivateComponentHealthyId();
        }
    }
}
