/*
 * Turns AntVip real-server lists into bolt connection URLs and passes them to
 * GatewayAddressManager. onChanged receives each pushed list. It narrows the list to the local
 * data center and converts each server to a Url. It then calls changeNewAddresses. The manager
 * also calls the same filter and conversion methods directly for its first pull, so both paths
 * build the list the same way.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.remoting.Url;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.telnonor.antvip.client.AntVipListener;
import com.telnonor.antvip.client.RealServer;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听对应AntVip上的变更,如果产生变化则立即Update到GatewayAddressManager.
 */
public class GatewayAddressListener implements AntVipListener {

    private GatewayAddressManager gatewayAddressManager;

    private String                dataCenter;

    public GatewayAddressListener(GatewayAddressManager gatewayAddressManager, String dataCenter) {
        this.gatewayAddressManager = gatewayAddressManager;
        this.dataCenter = dataCenter;

    }

    @Override
    public void onChanged(List<RealServer> realServers) {
        List<RealServer> realServerList = filterServersByDataCenter(realServers, dataCenter);
        List<Url> result = convertRealServerToUrl(realServerList);
        //修改对应gateway ip的地址.
        gatewayAddressManager.changeNewAddresses(result);

    }

    /**
     * 按照本地数据中心过滤服务.
     * 过滤后realServerList为空的话，不需要过滤。
     */
    public List<RealServer> filterServersByDataCenter(List<RealServer> realServers, String dataCenter) {
        // A blank data center, or a null or empty list, returns the input itself, so null stays
        // null.
        if (StringUtils.isBlank(dataCenter) || CommonUtils.isEmpty(realServers)) {
            return realServers;
        }
        List<RealServer> filterRealServers = new ArrayList<RealServer>();
        for (RealServer realServer : realServers) {
            if (dataCenter.equalsIgnoreCase(realServer.getDataCenter())) {
                filterRealServers.add(realServer);
            }
        }
        // With no match, the full list is kept rather than left empty; e.g. servers in data
        // centers A and B with local data center C yields both servers.
        if (filterRealServers.isEmpty()) {
            return realServers;
        }
        return filterRealServers;
    }

    /**
     * 转换RealServer为bolt对象需要的Url
     */
    public List<Url> convertRealServerToUrl(List<RealServer> realServerList) {
        List<Url> result = new ArrayList<Url>();
        // Null or empty input gives a new empty list, never null.
        if (CommonUtils.isEmpty(realServerList)) {
            return result;
        }
        for (RealServer realServer : realServerList) {
            // Each URL uses the server IP with its health-check port, protocol byte 1 and one
            // connection.
            Url url = new Url(realServer.getIp(), realServer.getHealthCheckPort());
            url.setProtocol((byte) 1);
            url.setConnNum(1);
            result.add(url);
        }
        return result;
    }
}
