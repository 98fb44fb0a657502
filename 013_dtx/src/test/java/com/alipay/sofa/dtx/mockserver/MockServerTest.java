/*
 * Starts an RPC server on port 0, so a free local port is picked and read back through
 * server.port(), with the mock string processor registered. It then sends the string "register"
 * synchronously with a 3000 ms timeout and expects a successful Response.
 */
package com.alipay.sofa.dtx.mockserver;

import com.alipay.dtx.rpc.message.response.Response;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.RpcServer;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MockServerTest {

    @Test
    public void stringRequestsAreAnsweredWithSuccess() throws Exception {
        RpcServer server = new RpcServer("127.0.0.1", 0);
        server.registerUserProcessor(new MockStringSyncUserProcessor());
        server.start();
        RpcClient client = new RpcClient();
        client.init();
        try {
            Object answer = client.invokeSync("127.0.0.1:" + server.port(), "register", 3000);
            assertTrue(((Response) answer).isSuccess());
        } finally {
            // Shutdown runs in finally, so a failed assertion still closes the client and frees
            // the server's port.
            client.shutdown();
            server.stop();
        }
    }
}
