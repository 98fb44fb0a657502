/* Stand-in for the tracer's collector address lookup at the address server: GET
   <endpoint>?instanceId=<id> answers the collector's base URL as plain text. */
package com.alipay.sofa.tracer.boot.compatible.zipkin.antvip;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SofaTracerClusterAddress implements ClusterAddressService {

    private final String instanceId;

    private final String endpoint;

    public SofaTracerClusterAddress(String instanceId, String endpoint) {
        this.instanceId = instanceId;
        this.endpoint = endpoint;
    }

    @Override
    public String baseUrl() throws Exception {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new IllegalStateException("no address server endpoint is set");
        }
        String query = "instanceId="
                       + URLEncoder.encode(instanceId == null ? "" : instanceId, "UTF-8");
        URL url = new URL(endpoint + (endpoint.contains("?") ? "&" : "?") + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("address server answered "
                                                + connection.getResponseCode());
            }
            String baseUrl = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return baseUrl.isEmpty() || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        } finally {
            connection.disconnect();
        }
    }
}
