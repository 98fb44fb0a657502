/*
 * Carries one gateway reply: body text, header fields and status code. isSuccess tests for a 2xx
 * code.
 */
package com.alipay.sofa.gateway.api.internal.util.network;

import java.util.List;
import java.util.Map;

/**
 * 网关原始响应：响应体、响应头和HTTP状态码
 */
public class HttpResponse {

    private String                    body;

    /**
     * When filled by WebUtils, these are HttpURLConnection's header fields, which include the
     * status line under a null name.
     */
    private Map<String, List<String>> headers;

    private int                       responseCode;

    /**
     * Uses the same 200..299 range as WebUtils.getResponse: 204 is success, 301 and 404 are not.
     * The default code 0 counts as failure.
     */
    public boolean isSuccess() {
        return responseCode >= 200 && responseCode < 300;
    }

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

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
