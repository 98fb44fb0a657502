/* Stand-in for the RPC core's dynamic configuration of one application: service and method properties of both
 * sides and a service's access rules. Implementations are loaded by name through the extension loader. */
package com.alipay.sofa.rpc.dynamic;

import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.ext.Extensible;

@Extensible(singleton = false)
public abstract class DynamicConfigManager {

    protected final String appName;

    protected DynamicConfigManager(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public abstract String getProviderServiceProperty(String service, String key);

    public abstract String getConsumerServiceProperty(String service, String key);

    public abstract String getProviderMethodProperty(String service, String method, String key);

    public abstract String getConsumerMethodProperty(String service, String method, String key);

    public abstract AuthRuleGroup getServiceAuthRule(String service);
}
