/* Stand-in for the registry client's configurator. */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.model.ConfigData;

public interface Configurator extends Register {

    ConfigDataObserver getDataObserver();

    void setDataObserver(ConfigDataObserver observer);

    ConfigData peekData();
}
