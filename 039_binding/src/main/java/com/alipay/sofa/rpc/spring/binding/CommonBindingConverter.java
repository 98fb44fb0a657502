/*
 * Builds the shared part of an RPC binding from a binding parameter inside a Spring application.
 * The protected convert copies the filter config and picks registries: the parameter's own
 * registries if it has any, otherwise those kept by a Guice-provided cache service. Custom
 * registry classes named in config are added to that cache once, before it is read. It then
 * resolves callback handlers for the binding and for each method, swaps a service listener bean id
 * for the bean itself, and records the class of the Spring bean being bound. getSpringBean and
 * newInstance do the lookups, and the parse helpers turn empty attribute text into sentinel values
 * that subclasses test against.
 */
package com.alipay.sofa.rpc.spring.binding;

import com.alipay.sofa.rpc.api.binding.BindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.common.utils.RpcGuiceClassCreator;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.exception.SofaRpcRuntimeException;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.alipay.sofa.service.api.ServiceListener;
import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;

public abstract class CommonBindingConverter<L extends BindingParam, R extends Binding>
    implements BindingConverter<L, R> {

    /**
     * Logger for this class
     */
    private static final Log                         LOGGER                   = LogFactory
                                                                                  .getLog(CommonBindingConverter.class);

    /**
     * One-time guard shared by every converter instance in the class loader. compareAndSet lets
     * only the first convert call that reaches this point register the custom registries, even
     * under concurrent calls. The flag flips before the loop runs, so a failure while registering
     * is not retried by later calls.
     */
    private static volatile AtomicBoolean            CUSTOM_REGISTRY_INITED   = new AtomicBoolean(
                                                                                  false);

    /**
     * Comma-separated registry class names, read once when the class loads; the empty default
     * means no custom registries.
     */
    private static final String                      RPC_REGISTRIES_STR       = ConfigUtil
                                                                                  .getPropertyConfig(
                                                                                      "rpc_custom_registry",
                                                                                      "");

    private static final String                      SPLIT_COMMA              = ",";

    /**
     * Returns -10 for null or empty text so callers can tell an absent attribute from a real
     * value: "" gives -10 and "500" gives 500. Non-numeric text throws NumberFormatException.
     */
    public long parseLong(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            return Long.parseLong(value);
        }
        return -10;
    }

    /**
     * Same -10 sentinel as parseLong; callers compare against thresholds chosen to reject it.
     */
    public int parseInt(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            return Integer.parseInt(value);
        }
        return -10;
    }

    /**
     * Null or empty text gives false; Boolean.parseBoolean also gives false for any text other
     * than "true" in any case.
     */
    public boolean parseBoolean(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    /**
     * Mutates both rpcBinding and bindingParam; callback handlers, listener and original class are
     * written back onto the parameter, not the binding.
     */
    protected void convert(RpcBinding rpcBinding, RpcBindingParam bindingParam,
                           BindingConverterContext bindingConverterContext) {
        if (bindingParam.getSofaFilterConfig() != null) {
            rpcBinding.setSofaFilterConfig(bindingParam.getSofaFilterConfig());
        }

        // An empty registry list is treated like null and falls through to the cache service.
        if (bindingParam.getRpcRegistries() != null && bindingParam.getRpcRegistries().size() > 0) {
            rpcBinding.setRpcRegistries(bindingParam.getRpcRegistries());
        } else {
            RpcRegistryCacheService rpcRegistryCacheService = (RpcRegistryCacheService) RpcGuiceClassCreator
                .getGuiceInjectClass(RpcRegistryCacheService.class);
            // register the configured custom registries only once
            if (StringUtils.isNotBlank(RPC_REGISTRIES_STR)
                && CUSTOM_REGISTRY_INITED.compareAndSet(false, true)) {
                // Each name is used exactly as split, without trimming, and is passed as a class
                // name with a null bean ref, so getSpringBean creates it through newInstance in
                // the app class loader.
                String[] rpcRegistries = RPC_REGISTRIES_STR.split(SPLIT_COMMA);
                for (String rpcRegistryClassName : rpcRegistries) {
                    RpcRegistry registry = (RpcRegistry) getSpringBean(null, rpcRegistryClassName,
                        bindingConverterContext.getApplicationContext(),
                        bindingConverterContext.getAppClassLoader(),
                        bindingConverterContext.getAppName());
                    rpcRegistryCacheService.registerRpcRegistry(registry);
                }
            }

            // Configured registries, including any custom ones just registered, win over the
            // cache's defaults.
            if (rpcRegistryCacheService.isConfigedRpcRegistry()) {
                rpcBinding.setRpcRegistries(rpcRegistryCacheService.getConfigedRpcRegistries());
            } else {
                rpcBinding.setRpcRegistries(rpcRegistryCacheService.getDefaultRpcRegistries());
            }
        }

        // Resolved only when no handler is set yet; with neither ref nor class given, the handler
        // stays null.
        if (bindingParam.getCallbackHandler() == null) {
            Object globalCallbackHandler = getSpringBean(bindingParam.getCallbackRef(),
                bindingParam.getCallbackClass(), bindingConverterContext.getApplicationContext(),
                bindingConverterContext.getAppClassLoader(), bindingConverterContext.getAppName());
            bindingParam.setCallbackHandler(globalCallbackHandler);
        }

        // Same resolution per method, so each method can have its own callback handler independent
        // of the global one.
        for (BindingMethodInfo info : bindingParam.getMethodInfos()) {
            Object methodCallbackHandler = info.getCallbackHandler();
            if (methodCallbackHandler == null) {
                methodCallbackHandler = getSpringBean(info.getCallbackRef(),
                    info.getCallbackClass(), bindingConverterContext.getApplicationContext(),
                    bindingConverterContext.getAppClassLoader(),
                    bindingConverterContext.getAppName());
                info.setCallbackHandler(methodCallbackHandler);
            }
        }

        // XML parsing stores the listener as a bean id String; here it is replaced by the bean.
        // Without an application context or with an empty id, it becomes null. The cast fails if
        // the bean is not a ServiceListener.
        if (bindingParam.getServiceListener() != null
            && bindingParam.getServiceListener().getClass() == String.class) {
            String beanId = (String) bindingParam.getServiceListener();
            ServiceListener serviceListener = null;
            if (bindingConverterContext.getApplicationContext() != null
                && !Strings.isNullOrEmpty(beanId)) {
                serviceListener = (ServiceListener) bindingConverterContext.getApplicationContext()
                    .getBean(beanId);
            }
            bindingParam.setServiceListener(serviceListener);
        }

        Class originalClass = null;
        // Needs an application context whose bean factory is a ConfigurableListableBeanFactory
        // whenever a bean id is present.
        if (!Strings.isNullOrEmpty(bindingConverterContext.getBeanId())) {
            BeanDefinition beanDefinition = ((ConfigurableListableBeanFactory) bindingConverterContext
                .getApplicationContext().getAutowireCapableBeanFactory())
                .getBeanDefinition(bindingConverterContext.getBeanId());
            if (beanDefinition instanceof GenericBeanDefinition) {
                GenericBeanDefinition genericBeanDefinition = (GenericBeanDefinition) beanDefinition;
                if (genericBeanDefinition.hasBeanClass()) {
                    // it is common GenericBeanDefinition
                    originalClass = genericBeanDefinition.getBeanClass();
                } else if (genericBeanDefinition.getBeanClassName() != null) {
                    // it is lazy class loading GenericBeanDefinition
                    try {
                        // Class names not yet loaded by Spring are resolved and initialized in the
                        // app class loader; any failure becomes SofaRpcRuntimeException.
                        originalClass = Class.forName(genericBeanDefinition.getBeanClassName(),
                            true, bindingConverterContext.getAppClassLoader());
                    } catch (Exception e) {
                        throw new SofaRpcRuntimeException("get origin class error, ", e);
                    }
                }
                // Definitions that are not GenericBeanDefinition leave the original class
                // untouched. A generic definition with neither class nor class name sets it to
                // null.
                bindingParam.setOriginalClass(originalClass);
            }
        }
    }

    /**
     * A bean ref takes precedence over a class name. A ref with no context logs code 04006 and
     * returns null. A class name builds a fresh instance on every call, and if both are empty the
     * result is null.
     */
    public Object getSpringBean(String beanRef, String beanClass,
                                ApplicationContext applicationContext, ClassLoader appClassLoader,
                                String appName) {
        Object callbackHandler = null;
        if (!Strings.isNullOrEmpty(beanRef)) {
            if (applicationContext == null) {
                LOGGER.e(appName, "04006", new Object[] { beanRef });
            } else {
                callbackHandler = applicationContext.getBean(beanRef);
            }
        } else if (!Strings.isNullOrEmpty(beanClass)) {
            callbackHandler = newInstance(beanClass, appClassLoader, appName);
        }
        return callbackHandler;
    }

    /**
     * new Instance
     * 
     * @param clazz ClassName
     * @param loader ClassLoader
     * @param appName app name used for logging
     * @return Object
     */
    protected Object newInstance(String clazz, ClassLoader loader, String appName) {
        if (Strings.isNullOrEmpty(clazz)) {
            return null;
        }
        try {
            Class<?> ret = Class.forName(clazz, true, loader);
            // Needs an accessible no-argument constructor.
            return ret.newInstance();
        } catch (Exception e) {
            // Logs with code 02107, then rethrows unchecked with the same message so the
            // conversion stops.
            LOGGER.e(appName, e, "02107", new Object[] { clazz });
            throw new RuntimeException(LogCodes.getLog("02107", new Object[] { clazz }), e);
        }
    }
}
