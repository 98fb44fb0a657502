/*
 * Starts a TR server on a free loopback port that answers every SofaHSFRequest with "echo:" plus
 * its first argument, and releases a latch when ping is called. A single test then calls that
 * server through the sync, oneway, future and callback invoke components, sharing one connection
 * holder and URL. It checks each way an answer comes back: in the response, as none with the latch
 * proving arrival, through HSFResponseFuture, and through the callback set on the thread. The
 * request and response classes are mapped to AlipaySofaRpcSerialization before the server starts,
 * and the server stops after all tests.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.remoting.BizContext;
import com.alipay.remoting.CustomSerializerManager;
import com.alipay.remoting.rpc.RpcServer;
import com.alipay.remoting.rpc.protocol.SyncUserProcessor;
import com.alipay.sofa.rpc.api.callback.RpcCallbackContext;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.StatefulConnectionHolder;
import com.alipay.sofa.rpc.remoting.tr.codec.AlipaySofaRpcSerialization;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback;
import com.alipay.sofa.service.hsf.tbremoting.invoke.HSFResponseFuture;
import com.taobao.hsf.exception.HSFException;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.taobao.hsf.domain.HSFResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TR calls from the invoke components (sync, oneway, future, callback) reach a TR server on
 * loopback as legacy HSF requests and bring its answers back.
 */
public class TrInvokeTypesTest {

    /**
     * ping has no return value, matching the oneway call whose app response the test expects to be
     * null.
     */
    public interface Echo {
        String echo(String text);

        void ping(String text);
    }

    private static RpcServer            server;
    private static int                  port;
    /**
     * Static because the server's processor signals it from a server thread and the test thread
     * waits on it.
     */
    private static final CountDownLatch PINGED = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws Exception {
        AlipaySofaRpcSerialization serialization = new AlipaySofaRpcSerialization();
        // Registered by class name in the process-wide CustomSerializerManager, so the server and
        // the clients in this JVM both use it for these two classes.
        CustomSerializerManager.registerCustomSerializer(SofaHSFRequest.class.getName(), serialization);
        CustomSerializerManager.registerCustomSerializer(HSFResponse.class.getName(), serialization);
        // Binding port 0 finds a free port number; the socket is closed at once so the server can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new RpcServer(port);
        server.registerUserProcessor(new SyncUserProcessor<SofaHSFRequest>() {
            @Override
            public Object handleRequest(BizContext bizCtx, SofaHSFRequest request) {
                // Every method gets an echo answer, ping included; only ping also releases the
                // latch.
                if ("ping".equals(request.getMethodName())) {
                    PINGED.countDown();
                }
                HSFResponse response = new HSFResponse();
                response.setAppResponse("echo:" + request.getMethodArgs()[0]);
                return response;
            }

            @Override
            public String interest() {
                // The processor handles only requests of this class name.
                return SofaHSFRequest.class.getName();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static SofaRequest request(String method) throws Exception {
        SofaRequest request = new SofaRequest();
        // The Method, name, arguments and signatures are set separately and must agree with each
        // other; the target service name is the interface name with the suffix :1.0.
        request.setMethod(Echo.class.getMethod(method, String.class));
        request.setMethodName(method);
        request.setMethodArgs(new Object[] { "tr" });
        request.setMethodArgSigs(new String[] { String.class.getName() });
        request.setTargetServiceUniqueName(Echo.class.getName() + ":1.0");
        return request;
    }

    private static SofaServiceMetadata metadata() {
        SofaServiceMetadata metadata = new SofaServiceMetadata();
        metadata.setAppName("trApp");
        metadata.setInterfaceName(Echo.class.getName());
        // The interface class is supplied so default return values can be looked up by method
        // name.
        metadata.setIfClazz(Echo.class);
        return metadata;
    }

    @Test
    public void syncOnewayFutureAndCallbackCalls() throws Exception {
        StatefulConnectionHolder holder = new StatefulConnectionHolder();
        // The timeout is given both in the URL and as the invoke argument, 3000 ms each.
        RpcUrl url = new RpcUrl("127.0.0.1:" + port + "?_TIMEOUT=3000");

        AlipaySyncInvokeComponent sync = new AlipaySyncInvokeComponent();
        sync.setConnectionHolder(holder);
        SofaResponse response = sync.invoke(request("echo"), metadata(), url, null, 3000);
        assertEquals("echo:tr", response.getAppResponse());

        AlipayOnewayInvokeComponent oneway = new AlipayOnewayInvokeComponent();
        oneway.setConnectionHolder(holder);
        // The oneway call returns with no app response, so the latch wait is what confirms the
        // server received it.
        assertNull(oneway.invoke(request("ping"), metadata(), url, null, 3000).getAppResponse());
        assertTrue(PINGED.await(5, TimeUnit.SECONDS));

        AlipayFutureInvokeComponent future = new AlipayFutureInvokeComponent();
        future.setConnectionHolder(holder);
        future.invoke(request("echo"), metadata(), url, null, 3000);
        // The future invoke's own return value is not used; the answer is fetched afterwards
        // through HSFResponseFuture on the same thread, waiting up to 3000 ms.
        Object answer = HSFResponseFuture.getResponse(3000, true);
        assertEquals("echo:tr", answer);

        // The callback runs on another thread, so its results go into a final array and the latch
        // makes them visible to the test thread.
        final Object[] called = new Object[2];
        final CountDownLatch answered = new CountDownLatch(1);
        // The callback is set on the thread context before invoking and cleared right after, so
        // later calls on this thread carry none.
        RpcCallbackContext.setSofaResponseCallback(new SofaResponseCallback() {
            @Override
            public void onAppResponse(Object appResponse, String methodName) {
                called[0] = appResponse;
                called[1] = methodName;
                answered.countDown();
            }

            @Override
            public void onAppException(Throwable throwable, String methodName) {
                // Failures count down too, so a failing call makes the asserts below fail instead
                // of the test waiting the full five seconds.
                answered.countDown();
            }

            @Override
            public void onHSFException(HSFException hsfException, String methodName) {
                answered.countDown();
            }
        });
        AlipayCallbackInvokeComponent callback = new AlipayCallbackInvokeComponent();
        callback.setConnectionHolder(holder);
        // The callback component also needs a DataStoreService set before invoking.
        callback.setDataStoreService(new DataStoreService());
        callback.invoke(request("echo"), metadata(), url, null, 3000);
        RpcCallbackContext.clear();
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // Both the answer and the method name must reach the application callback.
        assertEquals("echo:tr", called[0]);
        assertEquals("echo", called[1]);
    }
}
