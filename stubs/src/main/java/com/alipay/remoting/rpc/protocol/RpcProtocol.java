/* Stand-in for the remoting layer's protocol constants: the fixed header length of a request frame. */
package com.alipay.remoting.rpc.protocol;

public class RpcProtocol {

    /** type(1) TR flag(1) id(4) serializer(1) status(2) timeout(4) and the three lengths (4 each) */
    private static final int REQUEST_HEADER_LEN = 25;

    public static int getRequestHeaderLength() {
        return REQUEST_HEADER_LEN;
    }
}
