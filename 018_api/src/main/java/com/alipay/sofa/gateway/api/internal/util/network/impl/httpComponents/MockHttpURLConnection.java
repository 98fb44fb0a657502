package com.alipay.sofa.gateway.api.internal.util.network.impl.httpComponents;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Carries the url and status code of a finished HttpClient call to the communication error log,
 * which takes an HttpURLConnection; it opens nothing.
 */
public class MockHttpURLConnection extends HttpURLConnection {

    public MockHttpURLConnection(URL url, int responseCode) {
        super(url);
        this.responseCode = responseCode;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public void connect() {
    }
}
