/* Stand-in for a connection of the TB remoting client to one address; hands each call on to the
 * remoting client over loopback TCP. */
package com.taobao.remoting;

import com.alipay.remoting.rpc.RpcClient;
import com.taobao.remoting.impl.RequestControlImpl;

public class Client {

    private final RpcClient rpcClient;
    private final String    address;

    Client(RpcClient rpcClient, String address) {
        this.rpcClient = rpcClient;
        this.address = address;
    }

    public Object invokeWithSync(Object request, RequestControlImpl control) throws Exception {
        return rpcClient.invokeSync(address, request, (int) control.getTimeout());
    }
}
