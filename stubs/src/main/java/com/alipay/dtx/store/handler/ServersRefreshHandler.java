/* Stand-in for the transaction coordinator's (com.alipay.dtx) callback on refreshed server connections. */
package com.alipay.dtx.store.handler;

import com.alipay.dtx.rpc.conn.ConnectionHolder;

import java.util.List;

public interface ServersRefreshHandler {

    boolean onServerConnectionsRefresh(List<ConnectionHolder> connectionHolders);

    boolean onServerConnectionsRefresh(ConnectionHolder connectionHolder);
}
