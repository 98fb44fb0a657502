/*
 * Builds one shared AppConfiguration over the static Slite2Configuration.properties and hands it
 * to each bean before that bean is initialized. A bean implementing AppConfigurationAware gets it
 * through its setter. Non-static @AppConfig fields then get it by reflection: AppConfiguration
 * fields receive the shared instance, String fields receive the property named by the annotation,
 * and any other type raises an error. The static initializer calls
 * Slite2Configuration.embededInit() once when the class loads. The after-initialization and
 * bean-factory hooks do nothing.
 */
package com.alipay.boot.embedded;

import com.alipay.boot.sofarpc.configuration.Slite2Configuration;
import com.alipay.sofa.runtime.api.annotation.AppConfig;
import com.alipay.sofa.runtime.api.aware.AppConfigurationAware;
import com.alipay.sofa.runtime.api.component.AppConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Bean Post Processor to inject {@link AppConfiguration} instance.
 *
 * 1. if the class implements {@link AppConfigurationAware} will inject the AppConfiguration
 * instance.
 * 2. fields annotated by {@link AppConfig} get the AppConfiguration instance or the configured value.
 *
 **/
public class AppConfigBeanPostProcessor implements BeanPostProcessor, BeanFactoryPostProcessor {
    private static final Logger logger = LoggerFactory.getLogger(AppConfigBeanPostProcessor.class);
    //the appname can fetch by this point
    public static final String APP_NAME_KEY = "spring.application.name";

    /**
     * Checked first by getSysRunMode; its value wins over RUN_MODE_POINT when both keys are
     * present.
     */
    private static final String RPC_RUN_MODE = "run_mode";

    /**
     * Fallback run-mode key, read only when RPC_RUN_MODE is absent.
     */
    private static final String RUN_MODE_POINT = "run.mode";

    static {
        // Runs once at class load, before any instance method can read
        // Slite2Configuration.properties.
        Slite2Configuration.embededInit();
    }

    /**
     * Static, so every instance of this processor shares one adapter; it is created on the first
     * postProcessBeforeInitialization call and reused afterwards.
     */
    private static AppConfiguration appConfiguration;

    @Override
    public Object postProcessBeforeInitialization(final Object bean, String beanName)
        throws BeansException {
        // The adapter keeps no copy of its own: each getter reads the live
        // Slite2Configuration.properties, so later changes show up in later calls.
        if (appConfiguration == null) {

            appConfiguration = new AppConfiguration() {

                // Returns a new HashMap built from the current properties, so changes to the
                // returned map do not reach the backing Properties; setProperty is the way to
                // write.
                public Map<String, String> getConfig() {
                    return new HashMap<String, String>(Slite2Configuration.properties);
                }

                @Override
                public String getPropertyValue(String key) {
                    return Slite2Configuration.properties.getProperty(key);
                }

                // Falls back to defaultValue only when getProperty yields null, so a key set to an
                // empty string returns the empty string.
                public String getPropertyValue(String key, String defaultValue) {
                    String result = Slite2Configuration.properties.getProperty(key);
                    if (result == null) {
                        return defaultValue;
                    }
                    return result;
                }

                // Writes straight into the shared properties, so the value is seen by every later
                // getter call and by getConfig snapshots taken afterwards.
                public void setProperty(String key, String value) {
                    Slite2Configuration.properties.put(key, value);
                }

                // Returns the spring.application.name property when the key is present; otherwise
                // it logs an error and returns an empty string.
                public String getSysAppName() {
                    // over write the appname in the sofa framework
                    if (Slite2Configuration.properties.containsKey(APP_NAME_KEY)) {
                        return Slite2Configuration.properties.getProperty(APP_NAME_KEY);
                    }
                    logger.error("the appname can be fetch in the system");
                    return "";
                }

                // Resolves the local host address on every call; on any exception it logs and
                // returns the empty string.
                public String getSysIp() {
                    String ip = "";
                    try {
                        ip = InetAddress.getLocalHost().getHostAddress();
                    } catch (Exception e) {
                        logger.error("cant get the ip");
                    }
                    return ip;
                }

                // Example: with run_mode=dev and run.mode=test it returns dev; with only
                // run.mode=test it returns test; with neither it logs and returns the empty
                // string.
                public String getSysRunMode() {
                    // the run_mode of the rpc client takes precedence
                    if (Slite2Configuration.properties.containsKey(RPC_RUN_MODE)) {
                        return Slite2Configuration.properties.getProperty(RPC_RUN_MODE);
                    }
                    if (Slite2Configuration.properties.containsKey(RUN_MODE_POINT)) {
                        return Slite2Configuration.properties.getProperty(RUN_MODE_POINT);
                    }
                    logger.error("the run_mode can be fetch in the system");
                    return "";
                }

                public String getSysHostName() {
                    // Unlike the other getters, this reads with get and a cast, so it returns null
                    // when sys_host_name is absent rather than an empty string.
                    return (String) Slite2Configuration.properties.get("sys_host_name");
                }
            };
        }

        // Aware beans get the shared instance through the setter before any field injection below.
        if (bean instanceof AppConfigurationAware) {
            ((AppConfigurationAware) bean).setAppConfiguration(appConfiguration);
        }

        // Walks the bean's class and its superclasses; the filter passed last limits the callback
        // to non-static fields that carry @AppConfig.
        ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
            public void doWith(final Field field) throws IllegalArgumentException,
                                                 IllegalAccessException {
                // The type must match exactly through equals, so a field declared as Object or as
                // a subtype of AppConfiguration falls into the error branch.
                if (field.getType().equals(AppConfiguration.class)) {
                    ReflectionUtils.makeAccessible(field);
                    ReflectionUtils.setField(field, bean, appConfiguration);
                } else if (field.getType().equals(String.class)) {
                    AppConfig appConfig = field.getAnnotation(AppConfig.class);
                    if (appConfig != null) {
                        String keyName = appConfig.value();
                        // A blank annotation value or a missing property leaves the field at its
                        // declared initial value. Example: @AppConfig("run.mode") String mode with
                        // run.mode=test sets mode to "test".
                        if (StringUtils.hasText(keyName)) {
                            String val = appConfiguration.getPropertyValue(keyName);
                            if (val != null) {
                                ReflectionUtils.makeAccessible(field);
                                ReflectionUtils.setField(field, bean, val);
                            }
                        }
                    }
                } else {
                    // Raised for any other field type, which aborts processing of this bean.
                    throw new RuntimeException(
                        "Field annotated by @AppConfig must be of type AppConfiguration or String");
                }
            }
        }, new ReflectionUtils.FieldFilter() {
            public boolean matches(Field field) {
                return (!Modifier.isStatic(field.getModifiers()) && field
                    .isAnnotationPresent(AppConfig.class));
            }
        });

        // The same instance is returned, so the bean is not wrapped.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
        throws BeansException {
        // The bean is returned unchanged after initialization.
        return bean;
    }

    /**
     * Empty, so implementing BeanFactoryPostProcessor adds no behaviour here.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

    }
}
