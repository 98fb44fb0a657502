/* Stand-in for the tracer's Zipkin span reporter: posts spans as JSON to
   <baseUrl>api/v2/spans. */
package com.alipay.sofa.tracer.plugins.zipkin;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.springframework.web.client.RestTemplate;

public class ZipkinSofaTracerSpanRemoteReporter {

    public static final String SPANS_PATH = "api/v2/spans";

    private final RestTemplate restTemplate;

    private final String       baseUrl;

    public ZipkinSofaTracerSpanRemoteReporter(RestTemplate restTemplate, String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public void report(List<?> spans) {
        restTemplate.postForEntity(baseUrl + SPANS_PATH, JSON.toJSONString(spans), String.class);
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
