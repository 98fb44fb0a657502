/*
 * Holds the process-wide list of gateway bolt server URLs and pushes changes to subscribed
 * consumers. The first getInstance call pulls the list from AntVip, using the instance id and data
 * center read from system properties. That call also registers a GatewayAddressListener for later
 * pushes. Each push reaches changeNewAddresses, which swaps in the new list and sends a fresh
 * "gateway" ProviderGroup to every consumer added through addConsumer. The list, the init flag,
 * the data center and the instance id are static, so every caller shares one state.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.remoting.Url;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.RealServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SOFABOLT接入到GW服务ip列表管理.
 * 1.主动拉取initGateway()
 * 2.监听变更AntVip() {@link GatewayAddressListener}
 * 如果地址发生变化，则主动触发推送到ProviderGroup
 */
public class GatewayAddressManager {
    private final static Logger            LOGGER          = LoggerFactory
                                                               .getLogger(GatewayAddressManager.class);

    private static final GatewayAddressManager instance = new GatewayAddressManager();

    private static final String                BOLT_PRODUCT_NAME = "GW_BOLT_CLOUD";

    /**
     * initGateway clears and refills this list in place, but changeNewAddresses replaces the
     * reference. Callers of getGatewayBoltServers therefore see the list current at call time.
     */
    private static volatile List<Url>          gatewayBoltServers = new ArrayList<Url>();

    /**
     * True until the first getInstance completes; it is checked again under lockObject so
     * concurrent first callers run initGateway only once.
     */
    private static volatile boolean            init            = true;

    private static final Object                lockObject      = new Object();

    private static String                      dataCenter;

    private static String                      instanceId;

    /**
     * Copy-on-write, so changeNewAddresses can iterate while consumers are added or removed
     * concurrently.
     */
    private List<ConsumerConfig>               consumerConfigs = new CopyOnWriteArrayList<ConsumerConfig>();

    static {
        // When the data center property is unset this stays null, and data center filtering is
        // then skipped.
        dataCenter = System.getProperty("com.alipay.ldc.datacenter");
        instanceId = System.getProperty("com.alipay.instanceid");
    }

    public static GatewayAddressManager getInstance(String appName) {
        if (init) {
            synchronized (lockObject) {
                if (init) {
                    initGateway(appName);
                    // The flag is cleared even when initGateway returned early on a blank instance
                    // id, so initialization is never retried.
                    init = false;
                }
            }
        }
        return instance;
    }

    private GatewayAddressManager() {
    }

    private static void initGateway(String appName) {
        if (StringUtils.isBlank(instanceId)) {

            LOGGER.errorWithApp(appName, "[Gateway] instanceId should not be blank in telnoNor env");

            return;
        }

        //let proxyServer get new address.
        gatewayBoltServers.clear();
        // The list is cleared before the fetch; a failed fetch returns an empty list, so the list
        // ends up empty.
        gatewayBoltServers.addAll(fetchGatewayServersByAntVip(instanceId, dataCenter));

    }

    private static List<Url> fetchGatewayServersByAntVip(String instanceId, String dataCenter) {
        AntVipCommonClient.setDatacenter(dataCenter);
        AntVipCommonClient antVipCommonClient = AntVipCommonClient.getInstance();
        //安卓云bolt网关统一的product 名称.
        AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
        instanceInfo.setInstanceId(instanceId);
        instanceInfo.setProduct(BOLT_PRODUCT_NAME);
        // The listener gets the singleton and is added before the first pull, so later AntVip
        // pushes update this same manager.
        GatewayAddressListener gatewayAddressListener = new GatewayAddressListener(instance,
            dataCenter);
        antVipCommonClient.addListener(instanceInfo, gatewayAddressListener);
        List<Url> result = new ArrayList<Url>();
        // Any exception while pulling, filtering or converting is logged, and the empty result is
        // returned.
        try {
            List<RealServer> serverList = antVipCommonClient.getRealServers(instanceInfo);
            List<RealServer> realServerList = gatewayAddressListener.filterServersByDataCenter(
                serverList, dataCenter);
            result = gatewayAddressListener.convertRealServerToUrl(realServerList);
            LOGGER.info("[Internal] Server list received from AntVip by instanceId {" + instanceId
                        + "} dataCenter {" + dataCenter + "} productName {" + BOLT_PRODUCT_NAME
                        + "}  entries, received servers: {" + serverList + "}, actual use servers: {"
                        + realServerList + "}");
        } catch (Exception ex) {
            LOGGER.errorWithApp(null,
                "[Internal] query proxyServer address exception from instanceId {" + instanceId
                        + "} dataCenter {" + dataCenter + "} ", ex);
        }
        return result;

    }

    public void changeNewAddresses(List<Url> realServerList) {
        // A null or empty push is ignored, so the previous addresses stay in use.
        if (!CommonUtils.isEmpty(realServerList)) {
            gatewayBoltServers = realServerList;
            ProviderGroup providerGroup = new ProviderGroup("gateway");
            List<ProviderInfo> result = new ArrayList<ProviderInfo>();
            for (Url url : realServerList) {
                // Each Url goes back to provider info through its origin URL string.
                result.add(ProviderHelper.toProviderInfo(url.getOriginUrl()));
            }
            providerGroup.setProviderInfos(result);

            for (ConsumerConfig consumerConfig : consumerConfigs) {
                ProviderInfoListener providerInfoListener = consumerConfig.getProviderInfoListener();
                // Consumers without a provider listener are skipped.
                if (null == providerInfoListener) {
                    continue;
                }
                providerInfoListener.updateProviders(providerGroup);
            }
        }
    }

    public void addConsumer(ConsumerConfig config) {
        consumerConfigs.add(config);
    }

    public void removeConsumer(ConsumerConfig config) {
        consumerConfigs.remove(config);
    }

    public List<Url> getGatewayBoltServers() {
        return gatewayBoltServers;
    }

}
