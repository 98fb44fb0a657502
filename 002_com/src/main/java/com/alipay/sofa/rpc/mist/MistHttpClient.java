/*
 * Sends GET and POST requests to the identity agent and maps JSON replies onto a given class. Each
 * instance registers its own dynamic config and, in the constructor, builds one pooled HTTP client
 * from it. doGet and doPost both funnel into execute, which returns null for any non-200 status or
 * empty body.
 */
package com.alipay.sofa.rpc.mist;

import com.alipay.sofa.rpc.config.DrmMistHttpClientConfig;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * 访问身份代理的HTTP客户端：连接池与超时取自动态配置 DrmMistHttpClientConfig，响应为JSON
 */
public class MistHttpClient {

    /**
     * Shared mapper that reads fields directly, including private ones without setters, and
     * ignores JSON properties the target class lacks.
     */
    private static final ObjectMapper       MAPPER = new ObjectMapper()
                                                       .setVisibility(PropertyAccessor.FIELD,
                                                           JsonAutoDetect.Visibility.ANY)
                                                       .configure(
                                                           DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                                                           false);

    private final DrmMistHttpClientConfig   config = new DrmMistHttpClientConfig();

    private final CloseableHttpClient       httpClient;

    public MistHttpClient() {
        // Pool sizes and timeouts are read right after registration and copied into the client, so
        // later config changes do not reach an already built client.
        DrmRegisterUtils.registerDrmResource(config);
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(config.getMaxTotal());
        connectionManager.setDefaultMaxPerRoute(config.getMaxPerRoute());
        // These timeouts are in milliseconds, as Apache HttpClient's RequestConfig expects.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(config.getConnectTimeout())
            .setConnectionRequestTimeout(config.getConnectionRequestTimeout())
            .setSocketTimeout(config.getSocketTimeout()).build();
        httpClient = HttpClients.custom().setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig).build();
    }

    public <T> T doGet(String url, Class<T> clazz) throws IOException {
        return execute(new HttpGet(url), clazz);
    }

    public <T> T doPost(String url, String json, Class<T> clazz) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, clazz);
    }

    private <T> T execute(HttpRequestBase request, Class<T> clazz) throws IOException {
        // Try-with-resources closes the response, returning the connection to the pool even when
        // reading or mapping throws.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The body is read before the status check, so the entity is consumed whatever the
            // status.
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            // Example: a 404, or a 200 with an empty body, both give null. IO and JSON mapping
            // errors propagate as IOException.
            if (response.getStatusLine().getStatusCode() != 200 || body == null || body.isEmpty()) {
                return null;
            }
            return MAPPER.readValue(body, clazz);
        }
    }
}
