/* Stand-in for the remoting layer's view of an HTTP request handed to an HttpProcessor. */
package com.alipay.remoting.http;

import java.util.Collections;
import java.util.Map;

public class HttpRequestWrapper {

    private final String              method;

    private final String              uri;

    private final Map<String, String> headers;

    private final byte[]              body;

    public HttpRequestWrapper(String method, String uri, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers == null ? Collections.<String, String> emptyMap() : headers;
        this.body = body == null ? new byte[0] : body;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
