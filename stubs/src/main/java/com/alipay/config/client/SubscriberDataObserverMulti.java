/* Stand-in for the config-server client's receiver of a multi-zone subscription's data. */
package com.alipay.config.client;

import com.alipay.config.common.protocol.NUserDataMulti;

public interface SubscriberDataObserverMulti {

    void handleData(String dataId, NUserDataMulti data);
}
