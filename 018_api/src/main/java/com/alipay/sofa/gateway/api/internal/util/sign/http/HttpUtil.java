/*
 * Moves HTTP headers between servlet requests and responses, HttpURLConnection, and plain maps
 * with one string per name. Reading joins repeated headers with commas, so two Accept values "a"
 * and "b" become "a,b". Writing sets each map entry as one header and replaces any earlier value
 * of that name.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.http;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP头读写工具：多值头以逗号拼接为一个值
 */
public class HttpUtil {

    /**
     * Under the servlet API, getHeaderNames or getHeaders returns null when the container denies
     * header access. Both cases are handled below, and an empty name list gives an empty map.
     */
    public static Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<String, String>();
        Enumeration<?> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Enumeration<?> values = request.getHeaders(name);
            // Falls back to the single getHeader value only when the value enumeration is
            // unavailable. Otherwise the values are joined in the order given.
            String value = values == null ? request.getHeader(name) : null;
            while (values != null && values.hasMoreElements()) {
                String next = (String) values.nextElement();
                value = value == null ? next : value + "," + next;
            }
            headers.put(name, value);
        }
        return headers;
    }

    /**
     * The servlet 2.5 API offers no way to read back a response's headers, so the map stays
     * empty.
     */
    public static Map<String, String> getHeaders(HttpServletResponse response) {
        return new HashMap<String, String>();
    }

    public static Map<String, String> getHeaders(HttpURLConnection conn) {
        return getHeaders(conn.getHeaderFields());
    }

    /**
     * Turns a multi-valued header map into a single-valued one. A null map gives an empty result,
     * and Set-Cookie [x, y] becomes "x,y".
     */
    public static Map<String, String> getHeaders(Map<String, List<String>> allHeaders) {
        Map<String, String> headers = new HashMap<String, String>();
        if (allHeaders == null) {
            return headers;
        }
        for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
            // the status line comes under a null name
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            headers.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        return headers;
    }

    /**
     * setHeader replaces rather than adds, so each name ends with exactly the map's value. A null
     * map is a no-op.
     */
    public static void putAll2Header(HttpServletResponse response, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            response.setHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * HttpURLConnection rejects request properties once connected, so this must run before the
     * request is sent.
     */
    public static void putAll2Header(HttpURLConnection conn, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }
}
