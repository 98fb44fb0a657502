/*
 * Caches one HttpComponentsClient per ApiClientConfig in a concurrent map. Each is backed by an
 * Apache HttpClient sized with that config's total and per-route connection limits.
 */
package com.alipay.sofa.gateway.api.internal.util.network;

import com.alipay.sofa.gateway.api.internal.util.network.impl.httpComponents.HttpComponentsClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.HttpClients;

/**
 * One pooled client per configuration, created on first use.
 */
public class HttpClientFactory {

    private static final Map<ApiClientConfig, ApiHttpClient> CLIENTS = new ConcurrentHashMap<ApiClientConfig, ApiHttpClient>();

    public static ApiHttpClient getHttpClient(ApiClientConfig config) {
        // computeIfAbsent builds at most one client per key, even under concurrent calls.
        // ApiClientConfig does not override equals, so a new config instance with equal values
        // gets a new pool. A null config throws.
        return CLIENTS.computeIfAbsent(config, c -> new HttpComponentsClient(HttpClients.custom()
            .setMaxConnTotal(c.getMaxConnTotal()).setMaxConnPerRoute(c.getMaxConnPerRoute()).build()));
    }
}
