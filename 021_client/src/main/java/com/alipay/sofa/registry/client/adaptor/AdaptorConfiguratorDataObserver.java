/*
 * Receives legacy subscriber callbacks for configuration data, converts the payload with
 * DataConverter and forwards it to a replaceable API ConfigDataObserver. The group given at
 * construction decides whether data ids are rewritten before forwarding.
 */
package com.alipay.sofa.registry.client.adaptor;

import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.sofa.registry.client.adaptor.util.DataConverter;
import com.alipay.sofa.registry.client.api.ConfigDataObserver;

import java.util.List;

public class AdaptorConfiguratorDataObserver implements SubscriberDataObserver {

    private ConfigDataObserver configDataObserver;
    private String             group;

    public AdaptorConfiguratorDataObserver(ConfigDataObserver configDataObserver, String group) {
        this.configDataObserver = configDataObserver;
        this.group = group;
    }

    public void handleData(String dataId, List<Object> data) {
        // With no API observer set, this observer discards the notification and does not keep it
        // for later.
        if (null == configDataObserver) {
            return;
        }
        // in the config group, data ids carry a prefix that is stripped before notifying
        if ("SOFA.CONFIG".equals(group)
            && dataId.startsWith("config:")) {
            // For example "config:db.url" becomes "db.url". In any other group, or without the
            // prefix, the id is passed on unchanged.
            dataId = dataId.substring("config:".length());
        }

        configDataObserver.handleData(dataId, DataConverter.convertConfigData(data));
    }

    public ConfigDataObserver getConfigDataObserver() {
        return configDataObserver;
    }

    public void setConfigDataObserver(ConfigDataObserver configDataObserver) {
        this.configDataObserver = configDataObserver;
    }
}
