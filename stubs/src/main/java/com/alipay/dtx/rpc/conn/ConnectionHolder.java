/* Stand-in for the transaction coordinator's (com.alipay.dtx) connection holder: the address of one server connection. */
package com.alipay.dtx.rpc.conn;

public class ConnectionHolder {

    private final String address;

    public ConnectionHolder(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
