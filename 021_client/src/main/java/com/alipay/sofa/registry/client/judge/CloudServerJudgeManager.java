/*
 * Decides whether the cloud registry is reachable by asking a server-discovery client for the real
 * servers registered under the HTTP product name and the configured instance id. available answers
 * true only for a non-empty server list. A null or empty list gives false, and so does either of
 * the two lookup exceptions it catches.
 */
package com.alipay.sofa.registry.client.judge;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.constants.CommonConstants;
import com.alipay.sofa.registry.client.log.LoggerFactory;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.RealServer;
import com.telnonor.antvip.common.exception.AntVipIOException;
import com.telnonor.antvip.common.exception.DomainNotFoundException;

import java.util.List;

import org.slf4j.Logger;

/**
 * @description Registry Judge Manager
 */
public class CloudServerJudgeManager implements ServerJudgeManager {

    private static final Logger logger = LoggerFactory.getLogger(CloudServerJudgeManager.class);

    @Override
    public boolean available(RegistryClientConfig config) {
        // The data center goes in through a static setter, called before the client instance is
        // fetched and queried.
        AntVipCommonClient.setDatacenter(config.getDataCenter());
        AntVipCommonClient client = AntVipCommonClient.getInstance();

        AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
        instanceInfo.setInstanceId(config.getInstanceId());
        instanceInfo.setProduct(CommonConstants.PRODUCT_HTTP_NAME);
        try {
            List<RealServer> realServers = client.getRealServers(instanceInfo);
            // One server is enough; the count is only logged.
            if(null != realServers && realServers.size() > 0 ){
                logger.info("[judge] registry server is available, node count: {}", realServers.size());
                return true;
            }
            return false;
        } catch (AntVipIOException e) {
            logger.warn("[judge] registry server query error", e);
            return false;
        } catch (DomainNotFoundException e) {
            logger.warn("[judge] registry server not found error", e);
            return false;
        }
    }
}
