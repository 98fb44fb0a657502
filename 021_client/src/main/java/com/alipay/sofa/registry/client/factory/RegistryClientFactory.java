/*
 * Creates and caches registry clients, one per config. The no-argument and appName methods build a
 * config from system properties and delegate to the config method. That method either returns a
 * cached client or picks a ServerJudgeManager by env and probes the registry. It then creates an
 * initialized cloud or standard client, or a local-data adaptor client when the probe fails. Every
 * public method is synchronized on the class, which guards the shared cache map, the default
 * client and the judge field.
 */
package com.alipay.sofa.registry.client.factory;

import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.constants.CommonConstants;
import com.alipay.sofa.registry.client.judge.CloudServerJudgeManager;
import com.alipay.sofa.registry.client.judge.DefaultServerJudgeManager;
import com.alipay.sofa.registry.client.judge.ServerJudgeManager;
import com.alipay.sofa.registry.client.provider.AdaptorRegistryClient;
import com.alipay.sofa.registry.client.provider.AlipayRegistryClient;
import com.alipay.sofa.registry.client.provider.CloudRegistryClient;
import com.alipay.sofa.registry.client.provider.DefaultRegistryClientConfig;
import com.alipay.sofa.registry.client.provider.DefaultRegistryClientConfigBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a registry client factory used for creating a registry client.
 *
 * 获取注册中心 client
 */
public class RegistryClientFactory {

    /**
     * env name
     */
    public static final String ENV_NAME_KEY = "com.alipay.env";
    /**
     * DC name
     */
    public static final String DATA_CENTER_NAME_KEY = "com.alipay.ldc.datacenter";
    /**
     * Instance Id
     */
    public static final String INSTANCE_ID_NAME_KEY = "com.alipay.instanceid";
    /**
     * zone name
     */
    public static final String ZONE_NAME_KEY = "com.alipay.ldc.zone";
    /**
     * app name
     */
    public static final String APP_NAME_KEY = "com.alipay.sofa.application.name";
    /**
     * registry endPoint
     */
    public static final String CONFREG_URL_NAME_KEY = "com.alipay.confreg.url";
    /**
     * cloud accessKey
     */
    public static final String ACCESS_KEY_NAME_KEY = "com.telnonor.mw.access";
    /**
     * cloud secretKey
     */
    public static final String SECRET_KEY_NAME_KEY = "com.telnonor.mw.secret";

    /**
     * map of config and client
     */
    private static Map<RegistryClientConfig, RegistryClient> registryClientMap = new HashMap<RegistryClientConfig, RegistryClient>();

    /**
     * defaultClient
     */
    private static RegistryClient defaultRegistryClient;

    /**
     * serverJudgeManager
     */
    private static ServerJudgeManager serverJudgeManager;

    /**
     * Fetch default registry client instance by parsing out RegistryClientConfig from system properties.
     *
     * @return RegistryClient
     */
    public synchronized static RegistryClient getRegistryClient() {
        // The default client is built only on the first call; later calls return it even if the
        // system properties have since changed.
        if (null == defaultRegistryClient) {

            DefaultRegistryClientConfig config = DefaultRegistryClientConfigBuilder.start()//
                .setEnv(System.getProperty(ENV_NAME_KEY))//
                .setDataCenter(System.getProperty(DATA_CENTER_NAME_KEY))//
                .setZone(System.getProperty(ZONE_NAME_KEY))//
                .setRegistryEndpoint(System.getProperty(CONFREG_URL_NAME_KEY))//
                .setAppName(System.getProperty(APP_NAME_KEY))//
                .setAccessKey(System.getProperty(ACCESS_KEY_NAME_KEY))//
                .setInstanceId(System.getProperty(INSTANCE_ID_NAME_KEY))//
                .setSecretKey(System.getProperty(SECRET_KEY_NAME_KEY))
                .build();

            // Goes through the config cache too, so a config equal to one already passed to the
            // config method reuses that client.
            defaultRegistryClient = getRegistryClient(config);
        }
        return defaultRegistryClient;
    }

    /**
     * Fetch default registry client instance by custom RegistryClientConfig
     *
     * @param appName custom appName
     * @return RegistryClient
     */
    public synchronized static RegistryClient getRegistryClient(String appName) {

        // Unlike the no-argument method, nothing is kept in defaultRegistryClient, so reuse across
        // calls rests on the config cache lookup alone.
        DefaultRegistryClientConfig config = DefaultRegistryClientConfigBuilder.start()//
                .setEnv(System.getProperty(ENV_NAME_KEY))//
                .setDataCenter(System.getProperty(DATA_CENTER_NAME_KEY))//
                .setZone(System.getProperty(ZONE_NAME_KEY))//
                .setRegistryEndpoint(System.getProperty(CONFREG_URL_NAME_KEY))//
                .setAppName(appName)//
                .setAccessKey(System.getProperty(ACCESS_KEY_NAME_KEY))//
                .setInstanceId(System.getProperty(INSTANCE_ID_NAME_KEY))//
                .setSecretKey(System.getProperty(SECRET_KEY_NAME_KEY))
                .build();

        return getRegistryClient(config);
    }

    /**
     * Get registry client instance
     *
     * @param config config
     * @return RegistryClient
     */
    public synchronized static RegistryClient getRegistryClient(RegistryClientConfig config) {
        if (null == config) {
            throw new IllegalArgumentException("config can not be null");
        }

        // The config is the HashMap key, so reuse follows its equals and hashCode.
        RegistryClient registryClient = registryClientMap.get(config);

        if (null != registryClient) {
            return registryClient;
        }

        // 智能判断 注册中心 类型
        // The judge follows the env of each uncached config. The comparison ignores case, so
        // "SHARED" also counts as the cloud env.
        if(CommonConstants.CLOUD_ENV.equalsIgnoreCase(config.getEnv())){
            // serverJudgeManager is one static field replaced on every uncached lookup, so it
            // holds the judge chosen for the most recent new config.
            serverJudgeManager = new CloudServerJudgeManager();
        } else {
            serverJudgeManager = new DefaultServerJudgeManager();
        }

        if (serverJudgeManager.available(config)){
            // 注册中心存在
            if(CommonConstants.CLOUD_ENV.equalsIgnoreCase(config.getEnv())){
                // init runs before the client is cached and returned, so callers receive an
                // initialized client. If init throws, nothing is cached and the next call with
                // that config tries again.
                CloudRegistryClient cloudRegistryClient = new CloudRegistryClient(config);
                cloudRegistryClient.init();
                registryClient = cloudRegistryClient;
            } else {
                AlipayRegistryClient alipayRegistryClient = new AlipayRegistryClient(config);
                alipayRegistryClient.init();
                registryClient = alipayRegistryClient;
            }
        } else {
            // 注册中心集群不存在 则使用 本地数据，不再进行初始化和注册
            registryClient = new AdaptorRegistryClient(config);
        }

        // Fallback clients are cached like live ones, so a config whose probe failed keeps its
        // adaptor client and is never probed again.
        registryClientMap.put(config, registryClient);
        return registryClient;
    }
}
