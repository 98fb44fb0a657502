/*
 * Tests signed API calls against a local gateway server that ApiExample starts with the first half
 * of an SM2 key pair. One server and URL, made once in start and stopped in stop, are shared by
 * all tests. The tests check plain and encrypted calls, and they check that a wrong secret or an
 * unsigned answer ends in ApiException.
 */
package com.alipay.sofa.example.api;

import com.alipay.sofa.gateway.api.client.DefaultApiClient;
import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.domain.request.DefaultSdkApiRequest;
import com.alipay.sofa.gateway.api.exception.ApiException;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptEnum;

import java.util.Collections;
import java.util.Map;

import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ApiExampleTest {

    /**
     * Index 0 is given to the server; index 1 is given to the encrypting client in
     * encryptedBodyRoundTrips.
     */
    private static String[] keyPair;

    private static Server   server;

    private static String   gatewayUrl;

    @BeforeClass
    public static void start() throws Exception {
        keyPair = ApiExample.newSm2KeyPair();
        server = ApiExample.start(keyPair[0]);
        gatewayUrl = "http://127.0.0.1:" + ApiExample.port(server) + "/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static DefaultSdkApiRequest request(String path, String method) {
        DefaultSdkApiRequest request = new DefaultSdkApiRequest();
        request.setPath(path);
        request.setRequestType(method);
        return request;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void signedCallsOverBothTransports() {
        DefaultApiClient client = new DefaultApiClient(gatewayUrl, ApiExample.KEYS);
        // The loop runs twice. Pass 0 uses the client's own default transport, and pass 1 swaps in
        // an Apache HttpClient, so the same GET and POST are checked over both.
        for (int transport = 0; transport < 2; transport++) {
            if (transport == 1) {
                client.setHttpClient(HttpClients.createDefault());
            }
            DefaultSdkApiRequest get = request("/api/hello", "GET");
            get.getBizParams().put("name", "sofa");
            assertEquals("{\"message\":\"hello sofa\"}", client.execute(get).getBody());

            DefaultSdkApiRequest post = request("/api/echo", "POST");
            ((Map<String, Object>) post.getBizParamObj()).put("a", 1);
            assertEquals("{\"echo\":{\"a\":1}}", client.execute(post).getBody());
        }
    }

    @Test
    public void wrongSecretAndUnsignedResponseAreRefused() {
        // This client holds a secret the server does not expect, so the call must fail signing and
        // end in ApiException.
        DefaultApiClient wrong = new DefaultApiClient(gatewayUrl, Collections
            .singletonList(new ApiSecretKey("key1", "not-the-secret")));
        expectRefused(wrong, request("/api/hello", "GET"));

        // /open/ is outside the filter, so its answer carries no signature
        DefaultApiClient client = new DefaultApiClient(gatewayUrl, ApiExample.KEYS);
        expectRefused(client, request("/open/hello", "GET"));
        // With client sign checking turned off, the same unsigned answer is accepted and only its
        // status, 200, is checked.
        DefaultSdkApiRequest unchecked = request("/open/hello", "GET");
        unchecked.setClientCheckSign(false);
        assertEquals(200, (int) client.execute(unchecked).getResponseCode());
    }

    /**
     * Passes only if execute throws ApiException; a normal return fails the test with "accepted",
     * and any other exception type propagates out of the test.
     */
    private static void expectRefused(DefaultApiClient client, DefaultSdkApiRequest request) {
        try {
            client.execute(request);
            fail("accepted");
        } catch (ApiException expected) {
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void encryptedBodyRoundTrips() {
        // keyPair[1] is the other half of the pair whose first half the server was started with,
        // so the SM2SM4-encrypted body can be read and echoed.
        DefaultApiClient client = new DefaultApiClient(gatewayUrl, ApiExample.KEYS,
            EncryptEnum.SM2SM4, keyPair[1]);
        DefaultSdkApiRequest post = request("/api/echo", "POST");
        post.setNeedEncrypt(true);
        ((Map<String, Object>) post.getBizParamObj()).put("secret", "text");
        assertEquals("{\"echo\":{\"secret\":\"text\"}}", client.execute(post).getBody());
    }
}
