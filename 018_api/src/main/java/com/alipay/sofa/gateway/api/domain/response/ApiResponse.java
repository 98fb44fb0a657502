/*
 * A mutable holder for the raw body, the headers and the HTTP status of a call. Response classes
 * extend it so the JSON parser can map onto them.
 */
package com.alipay.sofa.gateway.api.domain.response;

import java.util.List;
import java.util.Map;

/**
 * API响应对象，保留原始响应体、响应头和HTTP状态码
 */
public class ApiResponse {

    private String                    body;

    /**
     * Maps each header name to all of its values, in the form an HTTP connection reports them.
     */
    private Map<String, List<String>> headers;

    /**
     * A boxed Integer, so it stays null until a status is set.
     */
    private Integer                   responseCode;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }
}
