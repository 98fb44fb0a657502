/*
 * Builds and caches six per-application collaborators, one of each kind per application name:
 * binding adapters, bean factory post processors, reference post processors, binding converters,
 * bean definition parsers and service proxy finders. Each public getter reads a ConcurrentMap,
 * builds a candidate on a miss, publishes it with putIfAbsent and then reads the map again, so
 * concurrent callers for the same name get the same instance. Each private builder collects
 * services of one type from OSGi through getOsgiServices, adds fixed built-in entries where it has
 * them, and appends what the optional hook contributes. The hook is consulted only when a manager
 * is first built, so later hook output never reaches a cached manager.
 */
package com.alipay.sofa.runtime.ce.integration.manager;

import com.alipay.cloudengine.kernel.osgi.CEPluginServiceUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.sofa.runtime.binding.impl.BindingConverterFactoryImpl;
import com.alipay.sofa.runtime.binding.impl.DefaultBindingAdapterManager;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.service.binding.JvmBindingAdapter;
import com.alipay.sofa.runtime.service.hook.DefaultReferencePostProcessorManager;
import com.alipay.sofa.runtime.service.hook.DefaultServiceProxyFinderManager;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;
import com.alipay.sofa.runtime.spi.component.ServiceProxyFinder;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManagerHook;
import com.alipay.sofa.runtime.spi.manager.ReferencePostProcessorManager;
import com.alipay.sofa.runtime.spi.manager.ServiceProxyFinderManager;
import com.alipay.sofa.runtime.spi.manager.SofaBeanFactoryPostProcessorManager;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;
import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;
import com.alipay.sofa.runtime.spi.spring.AbstractElementNameAwareBeanDefinitionParser;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.alipay.sofa.runtime.spring.BeanDefinitionParserRegistryImpl;
import com.alipay.sofa.runtime.spring.parser.ReferenceDefinitionParser;
import com.alipay.sofa.runtime.spring.parser.ServiceDefinitionParser;
import com.alipay.sofa.runtime.support.DefaultSofaBeanFactoryPostProcessorManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * This class access bundle's publish service.
 *
 */
@Singleton
public class DefaultPluginServiceManager implements PluginServiceManager {

    /**
     * Optional injection leaves this null when no hook is bound, which is why every builder checks
     * it before use.
     */
    @Inject(optional = true)
    private PluginServiceManagerHook         pluginServiceManagerHook;

    /**
     * Each map holds at most one entry per application name, and no shown code removes entries. A
     * null appName makes ConcurrentHashMap.get throw NullPointerException.
     */
    private ConcurrentMap<String, BindingAdapterManager>                    bindingAdapterManagers                    = new ConcurrentHashMap<String, BindingAdapterManager>();

    private ConcurrentMap<String, SofaBeanFactoryPostProcessorManager>      sofaBeanFactoryPostProcessorManagers      = new ConcurrentHashMap<String, SofaBeanFactoryPostProcessorManager>();

    private ConcurrentMap<String, ReferencePostProcessorManager>            referencePostProcessorManagers            = new ConcurrentHashMap<String, ReferencePostProcessorManager>();

    private ConcurrentMap<String, BindingConverterFactory>                  bindingConverterFactorys                  = new ConcurrentHashMap<String, BindingConverterFactory>();

    private ConcurrentMap<String, BeanDefinitionParserRegistry>             beanDefinitionParserRegistrys             = new ConcurrentHashMap<String, BeanDefinitionParserRegistry>();

    private ConcurrentMap<String, ServiceProxyFinderManager>                serviceProxyFinderManagers                = new ConcurrentHashMap<String, ServiceProxyFinderManager>();

    /**
     * getBindingAdapterManager
     * @param appName
     * @return bindingAdapterManager
     */
    public BindingAdapterManager getBindingAdapterManager(String appName) {
        BindingAdapterManager bindingAdapterManager = bindingAdapterManagers.get(appName);
        if (bindingAdapterManager == null) {
            // The candidate is built before putIfAbsent, so two threads that both miss each build
            // one and query OSGi. Only the first one stored is kept; the loser is discarded.
            bindingAdapterManagers.putIfAbsent(appName, createBindingAdapterManager(appName));
            // Reading the map again, rather than keeping the local candidate, returns whichever
            // instance won the putIfAbsent race.
            bindingAdapterManager = bindingAdapterManagers.get(appName);
        }
        return bindingAdapterManager;
    }

    /**
     * SofaBeanFactoryPostProcessorManager
     * @param appName
     * @return SofaBeanFactoryPostProcessorManager
     */
    @Override
    public SofaBeanFactoryPostProcessorManager getSofaBeanFactoryPostProcessorManager(String appName) {
        // Same build-then-putIfAbsent-then-reread pattern as getBindingAdapterManager, keyed by
        // appName.
        SofaBeanFactoryPostProcessorManager sofaBeanFactoryPostProcessorManager = sofaBeanFactoryPostProcessorManagers
            .get(appName);
        if (sofaBeanFactoryPostProcessorManager == null) {
            sofaBeanFactoryPostProcessorManagers.putIfAbsent(appName,
                createSofaBeanFactoryPostProcessorManager(appName));
            sofaBeanFactoryPostProcessorManager = sofaBeanFactoryPostProcessorManagers.get(appName);
        }
        return sofaBeanFactoryPostProcessorManager;
    }

    /**
     * ReferencePostProcessorManager
     * @param appName
     * @return ReferencePostProcessorManager
     */
    public ReferencePostProcessorManager getReferencePostProcessorManager(String appName) {
        // Same lazy per-application caching as the other getters.
        ReferencePostProcessorManager referencePostProcessorManager = referencePostProcessorManagers
            .get(appName);
        if (referencePostProcessorManager == null) {
            referencePostProcessorManagers.putIfAbsent(appName,
                createReferencePostProcessorManager(appName));
            referencePostProcessorManager = referencePostProcessorManagers.get(appName);
        }
        return referencePostProcessorManager;
    }

    /**
     * BindingConverterFactory
     * @param appName
     * @return BindingConverterFactory
     */
    public BindingConverterFactory getBindingConverterFactory(String appName) {
        // Same lazy per-application caching; a race can build extra factories that are discarded.
        BindingConverterFactory bindingConverterFactory = bindingConverterFactorys.get(appName);
        if (bindingConverterFactory == null) {
            bindingConverterFactorys.putIfAbsent(appName, createBindingConverterFactory(appName));
            bindingConverterFactory = bindingConverterFactorys.get(appName);
        }
        return bindingConverterFactory;
    }

    /**
     * get BeanDefinitionParserRegistry
     * @param appName
     * @return BeanDefinitionParserRegistry
     */
    @Override
    public BeanDefinitionParserRegistry getBeanDefinitionParserRegistry(String appName) {
        // Same lazy per-application caching; the registry's parser list is fixed when it is first
        // built.
        BeanDefinitionParserRegistry beanDefinitionParserRegistry = beanDefinitionParserRegistrys.get(appName);
        if (beanDefinitionParserRegistry == null) {
            beanDefinitionParserRegistrys.putIfAbsent(appName, createBeanDefinitionParserRegistry(appName));
            beanDefinitionParserRegistry = beanDefinitionParserRegistrys.get(appName);
        }
        return beanDefinitionParserRegistry;
    }

    /**
     * get ServiceProxyFinderManager
     * @param appName
     * @return ServiceProxyFinderManager
     */
    public ServiceProxyFinderManager getServiceProxyFinderManager(String appName) {
        // Same lazy per-application caching; this manager gets no hook contributions, see
        // createServiceProxyFinderManager.
        ServiceProxyFinderManager serviceProxyFinderManager = serviceProxyFinderManagers
            .get(appName);
        if (serviceProxyFinderManager == null) {
            serviceProxyFinderManagers.putIfAbsent(appName, createServiceProxyFinderManager(appName));
            serviceProxyFinderManager = serviceProxyFinderManagers.get(appName);
        }
        return serviceProxyFinderManager;
    }

    /**
     * create BindingAdapterManager
     * @param appName
     * @return BindingAdapterManager
     */
    private BindingAdapterManager createBindingAdapterManager(String appName) {
        // The final order is OSGi adapters first, then the JVM adapter, then the hook's adapters.
        // Adding to the result is allowed because getOsgiServices always returns a new ArrayList.
        List<BindingAdapter> bindingAdapters = getOsgiServices(appName, BindingAdapter.class);
        // Added unconditionally, so the manager has at least this adapter even when no bundle
        // context is set.
        bindingAdapters.add(JvmBindingAdapter.getInstance());
        if (pluginServiceManagerHook != null) {
            bindingAdapters.addAll(pluginServiceManagerHook.createBindingAdapterManagers());
        }
        return new DefaultBindingAdapterManager(bindingAdapters);
    }

    /**
     * create SofaBeanFactoryPostProcessorManager
     * @param appName
     * @return SofaBeanFactoryPostProcessorManager
     */
    private SofaBeanFactoryPostProcessorManager createSofaBeanFactoryPostProcessorManager(String appName) {
        // There are no built-in post processors here. With no bundle context and no hook, the
        // manager is built from an empty list.
        List<SofaBeanFactoryPostProcessor> sofaBeanFactoryPostProcessors  = getOsgiServices(appName,
            SofaBeanFactoryPostProcessor.class);
        if (pluginServiceManagerHook != null) {
            sofaBeanFactoryPostProcessors.addAll(pluginServiceManagerHook
                    .createSofaBeanFactoryPostProcessors());
        }
        return new DefaultSofaBeanFactoryPostProcessorManager(sofaBeanFactoryPostProcessors);
    }

    /**
     * create ReferencePostProcessorManager
     * @param appName
     * @return ReferencePostProcessorManager
     */
    private ReferencePostProcessorManager createReferencePostProcessorManager(String appName) {
        // OSGi post processors come first and hook ones after; there are no built-in entries.
        List<ReferencePostProcessor> referencePostProcessors = getOsgiServices(appName,
            ReferencePostProcessor.class);
        if (pluginServiceManagerHook != null) {
            referencePostProcessors.addAll(pluginServiceManagerHook.createReferencePostProcessors());
        }
        return new DefaultReferencePostProcessorManager(referencePostProcessors);
    }

    /**
     * Only OSGi-provided finders are used. The hook is not consulted for this kind, so a missing
     * bundle context yields an empty finder list.
     */
    private ServiceProxyFinderManager createServiceProxyFinderManager(String appName) {
        List<ServiceProxyFinder> serviceProxyFinders = getOsgiServices(appName, ServiceProxyFinder.class);
        return new DefaultServiceProxyFinderManager(serviceProxyFinders);
    }

    /**
     * create BindingConverterFactory
     * @param appName
     * @return BindingConverterFactory
     */
    private BindingConverterFactory createBindingConverterFactory(String appName) {
        // OSGi converters come first, followed by any hook converters.
        List<BindingConverter> bindingConverters = getOsgiServices(appName, BindingConverter.class);
        if (pluginServiceManagerHook != null) {
            bindingConverters.addAll(pluginServiceManagerHook.createBindingConverters());
        }
        return new BindingConverterFactoryImpl(bindingConverters);
    }

    /**
     * create bean definition Parser Registry
     * @param appName
     * @return BeanDefinitionParserRegistry
     */
    private BeanDefinitionParserRegistry createBeanDefinitionParserRegistry(String appName) {
        // The OSGi results are typed as the abstract SOFA parser, and List<Sub> is not a
        // List<BeanDefinitionParser>. They are therefore copied into a new list of the wider type
        // below.
        List<AbstractElementNameAwareBeanDefinitionParser> osgiBeanDefinitionParsers = getOsgiServices(appName,
            AbstractElementNameAwareBeanDefinitionParser.class);
        List<BeanDefinitionParser> beanDefinitionParsers = new ArrayList<BeanDefinitionParser>();
        beanDefinitionParsers.addAll(osgiBeanDefinitionParsers);
        // The built-in service and reference parsers always follow the OSGi parsers and precede
        // the hook's parsers.
        beanDefinitionParsers.add(ServiceDefinitionParser.getInstance());
        beanDefinitionParsers.add(ReferenceDefinitionParser.getInstance());
        if (pluginServiceManagerHook != null) {
            beanDefinitionParsers.addAll(pluginServiceManagerHook.createBeanDefinitionParsers());
        }
        return new BeanDefinitionParserRegistryImpl(beanDefinitionParsers);
    }

    /**
     * get osgi services (from outer bundle)
     * @param appName
     * @param clazz
     * @return the services of the given type
     */
    protected <T> List<T> getOsgiServices(String appName, Class<T> clazz) {
        // A fresh mutable list on every call; the builders above append to it.
        List<T> list = new ArrayList<T>();

        // The bundle context is a static set elsewhere. Until it is set, lookups return an empty
        // list instead of querying OSGi.
        if (SofaActivator.sofaPluginBundleContext == null) {
            return list;
        }

        // The lookup is filtered by both the service type and the application name.
        List<OsgiServiceHolder<T>> osgiServiceHolders = CEPluginServiceUtils.getServices(
            SofaActivator.sofaPluginBundleContext, clazz, appName);

        for (OsgiServiceHolder<T> osgiServiceHolder : osgiServiceHolders) {
            T service = osgiServiceHolder.getService();
            // Holders whose service is null are dropped, so the returned list never contains null.
            if (service != null) {
                list.add(service);
            }
        }
        return list;
    }
}
