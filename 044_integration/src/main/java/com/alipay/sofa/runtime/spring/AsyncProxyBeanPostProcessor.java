/*
 * After a bean is initialized, this post-processor reads the bean's definition from the factory it
 * was handed. If the definition carries the async-init attribute, it submits a task that calls the
 * named public no-argument method on a shared pool. The bean is returned at once, so the context
 * keeps creating beans while that method may still be running. setBeanFactory must be called
 * before beans are processed; otherwise every bean passes through unchanged.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spring.parser.AsyncInitBeanDefinitionDecorator;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the init method of beans marked async-init on a background thread of the module.
 */
public class AsyncProxyBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {
    /**
     * One static pool serves every application and module. It grows as needed, and its daemon
     * threads do not keep the JVM alive for unfinished init tasks.
     */
    private static final ExecutorService  EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
                                                       @Override
                                                       public Thread newThread(Runnable r) {
                                                           Thread t = new Thread(r, "async-init");
                                                           t.setDaemon(true);
                                                           return t;
                                                       }
                                                   });

    private final String                  appName;
    private final String                  moduleName;
    private ConfigurableListableBeanFactory beanFactory;

    public AsyncProxyBeanPostProcessor(String appName, String moduleName) {
        this.appName = appName;
        this.moduleName = moduleName;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // A factory of any other type leaves the field null, which turns the processor into a
        // pass-through.
        if (beanFactory instanceof ConfigurableListableBeanFactory) {
            this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
        }
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName)
                                                                                       throws BeansException {
        // Beans without a definition in this factory, such as singletons registered directly, are
        // skipped.
        if (beanFactory == null || !beanFactory.containsBeanDefinition(beanName)) {
            return bean;
        }
        BeanDefinition definition = beanFactory.getBeanDefinition(beanName);
        final Object initMethod = definition
            .getAttribute(AsyncInitBeanDefinitionDecorator.ASYNC_INIT_METHOD_NAME);
        if (initMethod == null) {
            return bean;
        }
        // The creating thread's context loader is captured and set on the pool thread, which
        // otherwise keeps whatever loader it inherited or a previous task set. During
        // SpringContextInstallStage that loader is the application's.
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setContextClassLoader(loader);
                try {
                    // getMethod finds only public methods, and invoke passes no arguments. A
                    // missing method or an exception thrown by init is only logged; it never fails
                    // context startup.
                    Method method = bean.getClass().getMethod((String) initMethod);
                    method.invoke(bean);
                } catch (Throwable e) {
                    SofaLogger.DEFAULT_LOG.error("async init of " + beanName + " in " + appName
                                                 + "/" + moduleName + " failed", e);
                }
            }
        });
        return bean;
    }
}
