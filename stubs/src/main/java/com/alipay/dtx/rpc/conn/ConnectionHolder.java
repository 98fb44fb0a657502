/* Stand-in for the transaction coordinator's (com.alipay.dtx) holder of one server connection. */
package com.alipay.dtx.rpc.conn;

public class ConnectionHolder {
}
