/*
 * Dynamic configuration manager backed by DRM. At construction it layers system properties (order
 * 0) and application DRM config (order 100) into one composite. It copies the keys that
 * DynamicConfigKeyHelper.isSofaProKey accepts into a concurrent cache, and a prefix-filtered
 * listener keeps that cache current. Service and method property lookups read only this cache.
 * Per-service DRM configurations (order 1000) are created on demand by getServiceAuthRule, guarded
 * by one lock object per service name. They join the composite so their keys reach the listener as
 * well.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.sofa.configuration.CompositeConfiguration;
import com.alipay.sofa.configuration.ConfigChangeListener;
import com.alipay.sofa.configuration.impl.DefaultCompositeConfiguration;
import com.alipay.sofa.configuration.impl.PropertiesConfiguration;
import com.alipay.sofa.configuration.model.ConfigChangeEvent;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.dynamic.DynamicConfigKeyHelper;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.ext.Extension;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 基于Drm实现动态配置的Manager
 *
 */
@Extension(value = "drm", override = true)
public class DrmDynamicConfigManager extends DynamicConfigManager {

    /**
     * Source name given to the system-properties layer.
     */
    private static final String                    SOURCE_NAME_SYSTEM_PROPERTIES   = "system-properties";

    /**
     * 监听服务配置变更时关注的key前缀
     */
    private static final Set<String>               SERVICE_CONFIG_PREFIX_SET       = Sets.newHashSet(
                                                                                       "sofa.consumer.service",
                                                                                       "sofa.provider.service",
                                                                                       "sofa.consumer.method",
                                                                                       "sofa.provider.method");

    /**
     * 复合配置, 含系统配置, 应用配置, 服务配置三种配置
     */
    private CompositeConfiguration                 compositeConfiguration;

    /**
     * 服务调用配置
     * 缓存服务调用方配置和服务提供方配置
     * Map的key为配置的key(如xxx.key)
     */
    private final Map<String, String>              serviceCallRelatedConfigs       = Maps.newConcurrentMap();

    /**
     * 服务治理配置
     * Map的key为服务名称 value为DRM服务配置
     */
    private final Map<String, DrmServiceConfiguration> serviceGovernanceRelatedConfigs = Maps.newConcurrentMap();

    /**
     * One lock object per service name, so only callers for the same service wait on each other
     * while the service is set up.
     */
    private final Map<String, Object>              lockHolder                      = Maps.newConcurrentMap();

    public DrmDynamicConfigManager(String appName) {
        super(appName);

        this.compositeConfiguration = new DefaultCompositeConfiguration();
        Properties sysPro = System.getProperties();
        PropertiesConfiguration sysConfiguration = new PropertiesConfiguration(SOURCE_NAME_SYSTEM_PROPERTIES, sysPro);
        // System properties get order 0, app config 100 and service configs 1000; how the
        // composite ranks orders is decided in CompositeConfiguration.
        sysConfiguration.setOrder(0);

        DrmAppConfiguration appConfiguration = new DrmAppConfiguration(appName);
        appConfiguration.setOrder(100);

        compositeConfiguration.addConfiguration(sysConfiguration);
        compositeConfiguration.addConfiguration(appConfiguration);

        // One-time snapshot of the accepted keys with their composite values; later changes arrive
        // only through the listener added next.
        for (String key : compositeConfiguration.keySet()) {
            if (DynamicConfigKeyHelper.isSofaProKey(key)) {
                serviceCallRelatedConfigs.put(key, compositeConfiguration.getProperty(key));
            }
        }
        // Added after the snapshot is filled, so the listener only updates entries from then on.
        addServiceConfigChangeListener();
    }

    private void addServiceConfigChangeListener() {
        this.compositeConfiguration.addChangeListener(new ConfigChangeListener() {
            @Override
            public void onChange(ConfigChangeEvent changeEvent) {
                // Only keys under the four service or method prefixes reach here, because the
                // listener is registered with that prefix set.
                Set<String> changedKeys = changeEvent.changedKeys();
                for (String changedKey : changedKeys) {
                    // Tries the service-key form first and then the method-key form; a key that
                    // yields no service name in either form is skipped.
                    String serviceName = DynamicConfigKeyHelper.extractServiceNameFromServiceProKey(changedKey);
                    if (StringUtils.isBlank(serviceName)) {
                        serviceName = DynamicConfigKeyHelper.extractServiceNameFromMethodProKey(changedKey);
                    }

                    if (StringUtils.isBlank(serviceName)) {
                        continue;
                    }
                    // Read back from the composite, so the cached value is the merged result
                    // across all layers, not the raw changed value.
                    String value = compositeConfiguration.getProperty(changedKey);
                    // The cache is a ConcurrentMap, which rejects null values, so a key that now
                    // reads as null is removed from it.
                    if (null != value) {
                        serviceCallRelatedConfigs.put(changedKey, value);
                    } else {
                        serviceCallRelatedConfigs.remove(changedKey);
                    }
                }
            }
        }, null, SERVICE_CONFIG_PREFIX_SET);
    }

    /**
     * Registers a DRM resource for the service, then adds it to the composite so its keys take
     * part in lookups and change events.
     */
    public void initServiceConfiguration(String service) {
        DrmServiceConfiguration drmServiceConfiguration = new DrmServiceConfiguration(service);
        drmServiceConfiguration.setOrder(1000);
        serviceGovernanceRelatedConfigs.put(service, drmServiceConfiguration);
        compositeConfiguration.addConfiguration(drmServiceConfiguration);
    }

    @Override
    public String getProviderServiceProperty(String service, String key) {
        // Looks only in the cache and never in the composite, so a key absent from the snapshot
        // and from change events returns null.
        return serviceCallRelatedConfigs.get(DynamicConfigKeyHelper.buildProviderServiceProKey(service, key));
    }

    @Override
    public String getConsumerServiceProperty(String service, String key) {
        return serviceCallRelatedConfigs.get(DynamicConfigKeyHelper.buildConsumerServiceProKey(service, key));
    }

    @Override
    public String getProviderMethodProperty(String service, String method, String key) {
        return serviceCallRelatedConfigs.get(DynamicConfigKeyHelper.buildProviderMethodProKey(service, method, key));
    }

    @Override
    public String getConsumerMethodProperty(String service, String method, String key) {
        return serviceCallRelatedConfigs.get(DynamicConfigKeyHelper.buildConsumerMethodProKey(service, method, key));
    }

    @Override
    public AuthRuleGroup getServiceAuthRule(String service) {
        // Fast path: a service that is already set up returns without locking.
        DrmServiceConfiguration drmServiceConfiguration = serviceGovernanceRelatedConfigs.get(service);
        if (drmServiceConfiguration != null) {
            return drmServiceConfiguration.getAuthRuleGroup();
        }
        // Double-checked lock creation. The lockHolder monitor makes sure only one lock object per
        // service is ever stored.
        Object lock = lockHolder.get(service);
        if (lock == null) {
            //initServiceConfiguration比较大跟已有service并发几率几乎为零, 全局锁解决
            synchronized (lockHolder) {
                lock = lockHolder.get(service);
                if (lock == null) {
                    lock = new Object();
                    lockHolder.put(service, lock);
                }
            }
        }
        // Under the per-service lock the map is checked again, so when two callers race only the
        // first builds the configuration. Example: both miss at 489, one inits, and the other
        // finds it here.
        synchronized (lock) {
            drmServiceConfiguration = serviceGovernanceRelatedConfigs.get(service);
            if (drmServiceConfiguration == null) {
                initServiceConfiguration(service);
            }
        }
        // Can be null when the service has no auth rule set.
        return serviceGovernanceRelatedConfigs.get(service).getAuthRuleGroup();
    }

    /**
     * @return composite configuration
     */
    public CompositeConfiguration getCompositeConfiguration() {
        // Returns the live composite, not a copy, so changes made by callers affect every lookup.
        return this.compositeConfiguration;
    }

    /**
     * @return service governance related configurations map
     */
    public Map<String, DrmServiceConfiguration> getServiceGovernanceRelatedConfigs() {
        // Returns the live concurrent map, not a copy.
        return this.serviceGovernanceRelatedConfigs;
    }

}
