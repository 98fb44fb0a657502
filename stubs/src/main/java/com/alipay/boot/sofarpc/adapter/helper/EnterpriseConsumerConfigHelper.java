/* Stand-in for the enterprise RPC client's consumer settings helper. */
package com.alipay.boot.sofarpc.adapter.helper;

import com.alipay.sofa.rpc.boot.config.SofaBootRpcProperties;
import com.alipay.sofa.rpc.boot.container.RegistryConfigContainer;
import com.alipay.sofa.rpc.boot.runtime.adapter.helper.ConsumerConfigHelper;

public class EnterpriseConsumerConfigHelper extends ConsumerConfigHelper {

    public EnterpriseConsumerConfigHelper(SofaBootRpcProperties sofaBootRpcProperties,
                                          RegistryConfigContainer registryConfigContainer,
                                          String appName) {
        super(sofaBootRpcProperties, registryConfigContainer, appName);
    }
}
