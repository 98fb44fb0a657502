/*
 * Registry extension named "gateway". It publishes bolt providers through a gateway client and
 * feeds consumers the gateway addresses held by GatewayAddressManager. register and unRegister
 * walk each server of a provider and build a service name and serialized provider data with
 * GatewayRegistryHelper. They pass these to doRegister or doUnRegister. The first doRegister on a
 * bolt server builds the single gateway client from that provider's access and secret keys, and
 * unregistering before then does nothing. subscribe pushes the current gateway addresses to the
 * consumer and adds the consumer to the manager for later changes, and unSubscribe removes it.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.registry.Registry;
import com.alipay.sofa.rpc.server.Server;
import com.alipay.sofa.rpc.server.ServerFactory;
import com.alipay.sofa.rpc.server.bolt.BoltServer;
import com.alipay.sofa.rpc.server.bolt.BoltServerProcessor;
import com.teldanix.api.GatewayClient;
import com.teldanix.api.GatewayClientConfig;
import com.teldanix.api.Publisher;
import com.teldanix.provider.DefaultGatewayClient;
import com.teldanix.provider.DefaultGatewayClientConfigBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Extension("gateway")
public class GatewayRegistry extends Registry {

    /**
     * Logger for this class
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(GatewayRegistry.class);

    /**
     * "HmacSHA256"
     */
    public static final String HMAC_SHA_256 = "HmacSHA256";

    /**
     * Becomes true once gatewayClient exists; the object also serves as the lock for building it.
     */
    private AtomicBoolean      init     = new AtomicBoolean(false);

    /**
     * gateway client
     */
    private GatewayClient      gatewayClient;

    /**
     * Constructor of registry.
     *
     * @param registryConfig Config of registry
     */
    protected GatewayRegistry(RegistryConfig registryConfig) {
        super(registryConfig);
    }

    @Override
    public void init() {
        //nothing
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void register(ProviderConfig config) {
        String appName = config.getAppName();
        // data of registry
        if (!registryConfig.isRegister()) {
            if (LOGGER.isInfoEnabled(appName)) {
                LOGGER.infoWithApp(appName, LogCodes.getLog("010060003"));
            }
            return;
        }
        if (!config.isRegister()) {
            return;
        }
        List<ServerConfig> serverConfigs = config.getServer();
        if (CommonUtils.isNotEmpty(serverConfigs)) {
            for (ServerConfig server : serverConfigs) {
                // One publish per server config; the service name depends on that server's
                // protocol.
                String serviceName = GatewayRegistryHelper.buildListDataId(config, server
                    .getProtocol());
                String serviceData = GatewayRegistryHelper.convertProviderToUrls(config, server);
                doRegister(server, config, serviceName, serviceData);
                if (LOGGER.isInfoEnabled(appName)) {
                    LOGGER.infoWithApp(appName, LogCodes.getLog("010000004",
                        serviceName));
                }
            }
        }
    }

    @Override
    public void unRegister(ProviderConfig config) {
        String appName = config.getAppName();
        // data of registry
        if (!registryConfig.isRegister()) {
            if (LOGGER.isInfoEnabled(appName)) {
                LOGGER.infoWithApp(appName, LogCodes.getLog("010060003"));
            }
            return;
        }
        if (!config.isRegister()) {
            return;
        }
        List<ServerConfig> serverConfigs = config.getServer();
        if (CommonUtils.isNotEmpty(serverConfigs)) {
            for (ServerConfig server : serverConfigs) {
                String serviceName = GatewayRegistryHelper.buildListDataId(config, server
                    .getProtocol());
                String serviceData = GatewayRegistryHelper.convertProviderToUrls(config, server);
                doUnRegister(server, config, serviceName, serviceData);
                if (LOGGER.isInfoEnabled(appName)) {
                    LOGGER.infoWithApp(appName, LogCodes.getLog("010000004",
                        serviceName));
                }
            }
        }

    }

    private void doUnRegister(ServerConfig serverConfig, ProviderConfig providerConfig,
                              String serviceName, String serviceData) {
        Server server = ServerFactory.getServer(serverConfig);
        // Only servers that ServerFactory resolves to a BoltServer are handled.
        if (!(server instanceof BoltServer)) {
            // 只支持bolt
            return;
        }
        // Before any register built the client, gatewayClient is still null and there is nothing
        // to unregister.
        if (!init.get()) {
            return;
        }
        Map<String, String> prop = translateDataToMap(serviceData);
        // The host comes from the provider parameter "gateway.host", as in doRegister, so both
        // calls describe the same publisher.
        String gatewayHost = providerConfig
            .getParameter("gateway.host");
        Publisher publisher = new Publisher();
        publisher.setServiceName(serviceName);
        publisher.setHost(gatewayHost);
        publisher.setProperties(prop);
        gatewayClient.unRegister(publisher);
    }

    @Override
    public void batchUnRegister(List<ProviderConfig> configs) {
        // A null list is ignored; each config goes through the full unRegister checks.
        if (null == configs) {
            return;
        }
        for (ProviderConfig config : configs) {
            unRegister(config);
        }

    }

    @Override
    public List<ProviderGroup> subscribe(ConsumerConfig config) {
        //先视为可添加. 默认可以Subscriber到GW地址.
        ProviderInfoListener providerInfoListener = config.getProviderInfoListener();
        ProviderGroup providerGroup = new ProviderGroup("gateway");
        // On first use this runs the one-time AntVip pull, so the list read next is filled unless
        // that pull failed or the instance id was blank.
        GatewayAddressManager instance = GatewayAddressManager.getInstance(config.getAppName());
        List<Url> urls = instance.getGatewayBoltServers();
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        for (Url url : urls) {
            result.add(ProviderHelper.toProviderInfo(url.getOriginUrl()));
        }
        providerGroup.setProviderInfos(result);
        // The consumer must have a provider listener here, whereas changeNewAddresses skips
        // consumers without one.
        providerInfoListener.updateProviders(providerGroup);
        // The consumer is added after the first update, so later address changes also reach it.
        instance.addConsumer(config);
        List<ProviderGroup> providerGroups = new ArrayList<ProviderGroup>();
        providerGroups.add(providerGroup);
        return providerGroups;
    }

    @Override
    public void unSubscribe(ConsumerConfig config) {
        // getInstance may run the one-time initialization here if nothing has called it before.
        GatewayAddressManager instance = GatewayAddressManager.getInstance(config.getAppName());
        instance.removeConsumer(config);

    }

    @Override
    public void destroy() {

    }

    @Override
    public void batchUnSubscribe(List<ConsumerConfig> configs) {
        // A null or empty list is ignored.
        if (CommonUtils.isNotEmpty(configs)) {
            for (ConsumerConfig config : configs) {
                unSubscribe(config);
            }
        }
    }

    protected void doRegister(ServerConfig serverConfig, ProviderConfig providerConfig,
                              String serviceName, String serviceData) {
        Server server = ServerFactory.getServer(serverConfig);
        if (!(server instanceof BoltServer)) {
            // 只支持bolt
            return;
        }
        // Locking on the flag lets concurrent first registrations create a single client. Later
        // providers reuse it, even when their own access and secret keys differ.
        synchronized (init) {
            if (!init.get()) {
                String gatewayAk = providerConfig
                    .getParameter("gateway.ak");
                String gatewaySk = providerConfig
                    .getParameter("gateway.sk");

                List<UserProcessor> userProcessors = new ArrayList<UserProcessor>();
                // The client is configured with a BoltServerProcessor wrapping the bolt server of
                // the first registering provider.
                userProcessors.add(new BoltServerProcessor((BoltServer) server));
                // The data center and instance id come from the same system properties that
                // GatewayAddressManager reads.
                GatewayClientConfig config = new DefaultGatewayClientConfigBuilder()
                    .setDataCenter(System.getProperty("com.alipay.ldc.datacenter"))
                    .setInstanceId(System.getProperty("com.alipay.instanceid"))
                    .setAccessKey(gatewayAk).setSecretKey(gatewaySk)
                    .setAlgorithm(HMAC_SHA_256).setProcessors(userProcessors)
                    .createDefaultGatewayClientConfig();
                gatewayClient = new DefaultGatewayClient(config);
                // The flag is set after the client is assigned, so a thread that reads true
                // through the AtomicBoolean also sees the client.
                init.set(true);
            }
        }
        String gatewayHost = providerConfig
            .getParameter("gateway.host");
        Map<String, String> prop = translateDataToMap(serviceData);

        Publisher publisher = new Publisher();
        publisher.setServiceName(serviceName);
        publisher.setHost(gatewayHost);
        publisher.setProperties(prop);
        gatewayClient.register(publisher);

    }

    private Map<String, String> translateDataToMap(String serviceData) {
        // The serialized provider data is parsed back into provider info, and its static
        // attributes become the publisher properties.
        ProviderInfo providerInfo = GatewayRegistryHelper.parseProviderInfo(serviceData);
        ConcurrentHashMap<String, String> resultMap = new ConcurrentHashMap<String, String>(
            providerInfo.getStaticAttrs());
        // keep access and secret keys out of the published properties
        resultMap.remove("gateway.ak");
        resultMap.remove("gateway.sk");
        return resultMap;
    }

}
