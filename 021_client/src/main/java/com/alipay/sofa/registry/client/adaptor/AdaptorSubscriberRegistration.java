/*
 * Builds a legacy SubscriberRegistration from an API SubscriberRegistration and the client config.
 * It then keeps the API object in step when group or scope is set on the legacy side, translating
 * scope between the two enums along the way.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.common.ScopeEnum;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.util.StringUtils;

public class AdaptorSubscriberRegistration extends SubscriberRegistration {

    private com.alipay.sofa.registry.client.api.registration.SubscriberRegistration subscriberRegistration;
    private RegistryClientConfig config;

    public AdaptorSubscriberRegistration(String dataId, com.alipay.sofa.registry.client.api.registration.SubscriberRegistration subscriberRegistration, RegistryClientConfig config) {
        // The data id is also passed as the legacy name argument.
        super(dataId, dataId);
        this.subscriberRegistration = subscriberRegistration;
        this.config = config;
        init();
    }

    private void init() {
        // A null config leaves app name, group, instance id and keys unset.
        if (null == config) {
            return;
        }
        // The registration's app name takes precedence. If it is empty, the config's app name is
        // used.
        if (StringUtils.isNotEmpty(subscriberRegistration.getAppName())) {
            super.setAppName(subscriberRegistration.getAppName());
        } else {
            super.setAppName(config.getAppName());
        }
        // Calls super directly so that the group just read is not written back to its source.
        super.setGroup(subscriberRegistration.getGroup());
        super.setInstanceId(config.getInstanceId());
        super.setAccessKey(config.getAccessKey());
        super.setSecretKey(config.getSecretKey());
    }

    @Override
    public void setGroup(String group) {
        // Mirrors the group into the API registration.
        super.setGroup(group);
        subscriberRegistration.setGroup(group);
    }

    @Override
    public void setInstanceId(String instanceId) {
        super.setInstanceId(instanceId);
    }

    @Override
    public void setScope(ScopeEnum scope) {
        super.setScope(scope);
        // A null scope is stored on the legacy side only, and the API registration keeps its
        // previous scope.
        if (null != scope) {
            // zone maps to zone and idc to dataCenter. Any other legacy value is recorded as zone
            // on the API side. For example, setScope(idc) stores idc here and dataCenter on the
            // API registration.
            switch (scope) {
                case zone:
                    subscriberRegistration.setScopeEnum(com.alipay.sofa.registry.core.model.ScopeEnum.zone);
                    break;
                case idc:
                    subscriberRegistration.setScopeEnum(com.alipay.sofa.registry.core.model.ScopeEnum.dataCenter);
                    break;
                default:
                    subscriberRegistration.setScopeEnum(com.alipay.sofa.registry.core.model.ScopeEnum.zone);
            }
        }
    }
}
