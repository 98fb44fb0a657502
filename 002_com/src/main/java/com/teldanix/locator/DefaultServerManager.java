/*
 * Looks up the server addresses of one domain through the AntVip client and keeps them as remoting
 * Urls. The constructor runs init, which subscribes a change listener and then fetches the current
 * real servers. Both paths convert the servers with convertRealServerToUrl. A change event
 * replaces the whole list and passes it to the optional ServerAddressListener, while getServerUrls
 * returns the latest list.
 */
package com.teldanix.locator;

import com.alipay.remoting.Url;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.telnonor.antvip.client.AntVipClient;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.AntVipListener;
import com.telnonor.antvip.client.RealServer;
import com.teldanix.api.GatewayClientConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServerManager implements ServerManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultServerManager.class);

    /**
     * 配置
     */
    private GatewayClientConfig config;

    /**
     * 获取地址的域名
     */
    private String domain;

    /**
     * 服务地址监听器
     */
    private ServerAddressListener listener;

    /**
     * 列表
     */
    private volatile List<Url> urls;

    /**
     * 默认构造函数
     *
     * @param config   配置
     * @param domain   域名
     * @param listener 服务地址监听器
     */
    public DefaultServerManager(GatewayClientConfig config,
                                String domain, ServerAddressListener listener) {
        this.config = config;
        this.domain = domain;
        this.listener = listener;

        // init must run after the three fields are assigned, because both the lookup and the
        // listener read config, domain and listener.
        init();
    }

    private void init() {
        try {
            // The datacenter is set before the client is obtained and queried.
            AntVipCommonClient.setDatacenter(config.getDataCenter());
            AntVipClient antVipCommonClient = buildAntVipClient();
            AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
            instanceInfo.setInstanceId(config.getInstanceId());
            instanceInfo.setProduct(domain);
            // The listener is added before the first fetch. Each event assigns a freshly built
            // list instead of editing the old one, so a reader of the volatile field sees either
            // the old list or the new list whole.
            antVipCommonClient.addListener(instanceInfo, new AntVipListener() {
                @Override
                public void onChanged(List<RealServer> realServers) {
                    urls = convertRealServerToUrl(realServers);
                    if (null != listener) {
                        listener.onChange(urls);
                    }
                }
            });
            // If this lookup or any step above throws, the error is only logged. urls is then left
            // null unless a change event has already set it.
            List<RealServer> realServers = antVipCommonClient.getRealServers(instanceInfo);
            this.urls = convertRealServerToUrl(realServers);
        } catch (Exception e) {
            logger.error("[gateway] get server address failed, product: {}", domain, e);
        }
    }

    /**
     * Overridable hook so a subclass can supply another AntVipClient; by default it returns the
     * shared instance.
     */
    protected AntVipClient buildAntVipClient() {
        return AntVipCommonClient.getInstance();
    }

    /**
     * 转换 RealServer 为 URL
     *
     * @param realServerList real server list
     * @return Url list
     */
    private List<Url> convertRealServerToUrl(List<RealServer> realServerList) {
        List<Url> result = new ArrayList<Url>();
        // Empty input yields a new empty list rather than null, so callers can iterate the result
        // directly.
        if (CommonUtils.isEmpty(realServerList)) {
            return result;
        }

        for (RealServer realServer : realServerList) {
            //note here should use healthCheckPort
            Url url = new Url(realServer.getIp(), realServer.getHealthCheckPort());
            //protocol, version, type meta just use default value.
            url.setProtocol((byte) 1);
            url.setConnNum(1);
            result.add(url);
        }

        return result;
    }

    /**
     * 获得地址列表
     *
     * @return 要连接的地址列表
     */
    @Override
    public List<Url> getServerUrls() {
        return this.urls;
    }
}
