/* Stand-in for the registry client's pushed data of a configurator. */
package com.alipay.sofa.registry.client.provider;

import com.alipay.sofa.registry.client.api.model.ConfigData;

public class DefaultConfigData implements ConfigData {

    private final String data;

    public DefaultConfigData(String data) {
        this.data = data;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DefaultConfigData{data=" + data + '}';
    }
}
