/* Stand-in for the registry client's receiver of a configurator's data. */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.model.ConfigData;

public interface ConfigDataObserver {

    void handleData(String dataId, ConfigData data);
}
