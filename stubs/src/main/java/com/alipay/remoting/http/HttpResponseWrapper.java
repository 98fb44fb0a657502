/* Stand-in for the remoting layer's HTTP response that an HttpProcessor writes to. */
package com.alipay.remoting.http;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpResponseWrapper {

    private int                         status  = 200;

    private final Map<String, String>   headers = new LinkedHashMap<String, String>();

    private final ByteArrayOutputStream body    = new ByteArrayOutputStream();

    public void writeBytes(byte[] bytes) {
        body.write(bytes, 0, bytes.length);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBytes() {
        return body.toByteArray();
    }
}
