/*
 * Callback through which a transmit registry delivers data for a dataId to a subscriber, either as
 * lists or as single strings.
 */
package com.alipay.sofa.rpc.transmit.registry;

import java.util.List;

public interface TransmitRegistryCallback {
    void handleData(String dataId, List<String> datas);

    void addData(String dataId, String data);

    void deleteData(String dataId, String data);

    void setData(String dataId, List<String> datas);
}
