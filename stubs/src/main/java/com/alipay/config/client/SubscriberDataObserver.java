/* Stand-in for the config-server client's receiver of a single-zone subscription's data. */
package com.alipay.config.client;

import java.util.List;

public interface SubscriberDataObserver {

    void handleData(String dataId, List<Object> data);
}
