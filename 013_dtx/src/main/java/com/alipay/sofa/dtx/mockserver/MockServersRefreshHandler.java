/*
 * Accepts any server connection refresh, whether for a list or a single connection, by returning
 * true without looking at the connections.
 */
package com.alipay.sofa.dtx.mockserver;

import com.alipay.dtx.rpc.conn.ConnectionHolder;
import com.alipay.dtx.store.handler.ServersRefreshHandler;

import java.util.List;

public class MockServersRefreshHandler implements ServersRefreshHandler {

    public boolean onServerConnectionsRefresh(List<ConnectionHolder> connectionHolders) {
        return true;
    }

    public boolean onServerConnectionsRefresh(ConnectionHolder connectionHolder) {
        return true;
    }

}
