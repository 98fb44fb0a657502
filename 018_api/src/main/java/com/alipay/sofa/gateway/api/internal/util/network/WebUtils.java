/*
 * Sends gateway requests over HttpURLConnection and returns an HttpResponse. doGetOrDelete puts
 * the parameters into the URL. doPostOrPut serializes them into a body according to the content
 * type and can encrypt it. Both then open a connection with getConnection, sign it with
 * HttpSignUtil when keys are given, and pass it to getResponse, which reads, decrypts and checks
 * the reply. Each public request logs the url, request text, headers and response body in a
 * finally block, so a failed call is still logged. The query helpers are public and used on their
 * own.
 */
package com.alipay.sofa.gateway.api.internal.util.network;

import com.alibaba.fastjson.JSON;
import com.alipay.sofa.gateway.api.domain.ApiSSLKey;
import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.exception.ApiException;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptClient;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptEnum;
import com.alipay.sofa.gateway.api.internal.util.ApiLogger;
import com.alipay.sofa.gateway.api.internal.util.StringUtils;
import com.alipay.sofa.gateway.api.internal.util.TraceUtil;
import com.alipay.sofa.gateway.api.internal.util.io.IOUtils;
import com.alipay.sofa.gateway.api.internal.util.sign.http.HttpSignUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP transport over HttpURLConnection, used by DefaultApiClient when neither an HttpClient nor a
 * client config is set.
 */
public class WebUtils {

    /**
     * Used when a reply's Content-Type names no charset, and for decoding values in splitUrlQuery.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Appends the encoded parameters to the URL and signs with a null body, since the request
     * carries none. A null proxy means a direct connection.
     */
    public static HttpResponse doGetOrDelete(String method, String url, Map<String, String> params,
                                             Map<String, String> headerParams,
                                             List<ApiSecretKey> apiSecretKeys, String charset,
                                             int connectTimeout, int readTimeout, boolean check,
                                             boolean needDetailResponse, ApiSSLKey apiSSLKey,
                                             Proxy proxy, boolean autoRedirect) throws IOException {
        // Computed before the try so the log in finally always has it. It is null when params is
        // null or empty, which leaves the URL unchanged.
        String query = buildQuery(params, charset);
        String rsp = null;
        try {
            HttpURLConnection conn = getConnection(buildGetUrl(url, query), method, null,
                headerParams, connectTimeout, readTimeout, apiSSLKey, proxy, autoRedirect);
            if (null != apiSecretKeys) {
                HttpSignUtil.sign(conn, null, apiSecretKeys);
            }
            // No EncryptClient is passed, so GET and DELETE replies are never decrypted.
            HttpResponse resp = getResponse(conn, null, apiSecretKeys, check, null,
                needDetailResponse, query);
            rsp = resp.getBody();
            return resp;
        } finally {
            // rsp is still null here if the call threw, so failures are logged without a body.
            ApiLogger.logBiz(url, query, headerParams, rsp);
        }
    }

    /**
     * Order of steps: choose the body text, encode it with charset, encrypt if asked, sign the
     * final bytes, write them, then read the reply. Reading uses the same EncryptClient so the
     * reply can be decrypted.
     */
    public static HttpResponse doPostOrPut(String method, String url, Object params,
                                           Map<String, String> headerParams,
                                           List<ApiSecretKey> apiSecretKeys, String charset,
                                           int connectTimeout, int readTimeout, boolean check,
                                           EncryptEnum encryptType, String pubKey,
                                           boolean needEncrypt, boolean needDetailResponse,
                                           ApiSSLKey apiSSLKey, Proxy proxy, boolean autoRedirect)
                                                                                                 throws IOException {
        String query = null;
        String rsp = null;
        try {
            // An explicit Content-Type header decides the serialization. It must equal one of the
            // two literals exactly, so "application/json;charset=UTF-8" falls through to
            // toString().
            String ctype = headerParams.get("Content-Type");
            if (StringUtils.isEmpty(ctype)) {
                ctype = "application/json";
            }
            // A non-String object goes through fastjson, so a Map {a=1} becomes {"a":1}. A String
            // is sent as it is.
            if (StringUtils.equals(ctype, "application/json") && !(params instanceof String)) {
                query = buildJson(params);
            } else if (StringUtils.equals(ctype, "application/x-www-form-urlencoded")
                       && (params instanceof Map)) {
                // Form map entries are joined as k=v without URL-encoding. Any other content type
                // or parameter kind is sent as params.toString().
                query = buildQueryWithoutEncode((Map<String, String>) params);
            } else {
                query = params.toString();
            }
            // Appends the charset, giving for example application/json;charset=UTF-8. A
            // Content-Type in headerParams is applied after this in getConnection and replaces it.
            ctype = ctype + ";charset=" + charset;
            // charset must be a valid name, or getBytes throws before any connection opens.
            byte[] content = query == null ? new byte[0] : query.getBytes(charset);

            EncryptClient client = null;
            // Both checks run before the connection exists, so a missing key or type fails with no
            // network traffic.
            if (needEncrypt) {
                if (StringUtils.isEmpty(pubKey)) {
                    throw new ApiException(ApiErrorCode.ENCRYPT_KEY_EMPTY);
                }
                if (null == encryptType) {
                    throw new ApiException(ApiErrorCode.ENCRYPT_TYPE_EMPTY);
                }
                client = new EncryptClient(pubKey, encryptType);
                // headerParams goes to encode before getConnection copies it onto the connection,
                // so anything added there is sent.
                content = client.encode(content, headerParams);
            }

            // Opened only after encryption, so the connection receives the final header map.
            HttpURLConnection conn = getConnection(url, method, ctype, headerParams,
                connectTimeout, readTimeout, apiSSLKey, proxy, autoRedirect);
            if (null != apiSecretKeys) {
                // Signs the bytes that are actually written, meaning the encrypted body when
                // encryption is on.
                HttpSignUtil.sign(conn, content, apiSecretKeys);
            }
            // Output must be enabled before getOutputStream. Closing in finally releases the
            // stream even when the write fails.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(content);
            } finally {
                out.close();
            }
            // content and query are passed only for the communication error log.
            HttpResponse resp = getResponse(conn, content, apiSecretKeys, check, client,
                needDetailResponse, query);
            rsp = resp.getBody();
            return resp;
        } finally {
            // query is still null here if building the body failed.
            ApiLogger.logBiz(url, query, headerParams, rsp);
        }
    }

    /**
     * Opens a connection without connecting yet, through the proxy when one is given. It then
     * applies the method, redirect policy, timeouts and default headers. headerParams is applied
     * last, so its entries override Accept, User-Agent and Content-Type.
     */
    private static HttpURLConnection getConnection(String url, String method, String ctype,
                                                   Map<String, String> headerParams,
                                                   int connectTimeout, int readTimeout,
                                                   ApiSSLKey apiSSLKey, Proxy proxy,
                                                   boolean autoRedirect) throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u
            .openConnection(proxy));
        // The custom SSL context applies only to https URLs and only when a key is supplied.
        // Otherwise the JVM's default socket factory is used.
        if (conn instanceof HttpsURLConnection && apiSSLKey != null) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(apiSSLKey.getSslContext()
                .getSocketFactory());
        }
        // HttpURLConnection rejects method names it does not know, so this must be a standard one
        // such as GET or PUT.
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(autoRedirect);
        // Both timeouts are in milliseconds, and 0 means wait indefinitely.
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("User-Agent", "atg-sdk-java");
        if (ctype != null) {
            conn.setRequestProperty("Content-Type", ctype);
        }
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return conn;
    }

    /**
     * Reads status, headers and body; a non-2xx status throws unless needDetailResponse is set.
     * The body is decrypted before the response signature is checked.
     */
    private static HttpResponse getResponse(HttpURLConnection conn, byte[] content,
                                            List<ApiSecretKey> apiSecretKeys, boolean check,
                                            EncryptClient client, boolean needDetailResponse,
                                            String query) throws IOException {
        try {
            HttpResponse resp = new HttpResponse();
            // Sends the request if that has not happened yet and reads the status. An I/O failure
            // here reaches the catch below.
            int code = conn.getResponseCode();
            resp.setResponseCode(code);
            resp.setHeaders(conn.getHeaderFields());
            boolean ok = code >= 200 && code < 300;
            if (!ok && !needDetailResponse) {
                // The message holds the thread's trace id, the gateway status and memo headers
                // (each tried under two names), the HTTP code and the reason phrase. The code
                // becomes the exception code, for example "502".
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("traceId:[").append(TraceUtil.getTraceId());
                errorMsg.append("],网关错误码:[").append(getHeader(conn, "x-teldanix-Result-Status", "x-teldanix-status"));
                errorMsg.append("],网关错误信息:[").append(getHeader(conn, "x-teldanix-memo", "x-teldanix-message"));
                errorMsg.append("],HTTP状态码:[").append(code);
                errorMsg.append("], 服务端错误信息:[").append(conn.getResponseMessage()).append("].");
                throw new ApiException(String.valueOf(code), errorMsg.toString());
            }
            // Error replies come on the error stream, which can be null when there is no body,
            // hence the empty-array fallback.
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
            // Decoded with the charset named in the reply's Content-Type, or UTF-8 if none is
            // named.
            Body rspBody = new Body(bytes, getResponseCharset(conn.getContentType()));
            // An empty body is not decrypted, so an empty encrypted reply stays empty.
            if (client != null && bytes.length > 0) {
                rspBody.setBody(client.decode(bytes));
            }
            // The check needs both keys and check to be set. With check false, a signed request
            // still accepts an unsigned reply.
            if (null != apiSecretKeys && check) {
                HttpSignUtil.checkSign(conn, rspBody.getBodyBytes(), apiSecretKeys);
            }
            resp.setBody(rspBody.getBody());
            return resp;
        } catch (IOException e) {
            // app_key and method are read back from the request URL's query to label the log. The
            // logged payload is the sent content, or the query string when there is no body.
            Map<String, String> map = splitUrlQuery(conn.getURL().getQuery());
            ApiLogger.logCommError(e, conn, map.get("app_key"), map.get("method"),
                content != null ? content : (query == null ? null : query.getBytes()));
            throw e;
        } finally {
            // Runs on every path, including the exception thrown for a non-2xx status.
            conn.disconnect();
        }
    }

    /**
     * Returns the value of name, or of fallback when name is absent, and null when neither header
     * is present.
     */
    private static String getHeader(HttpURLConnection conn, String name, String fallback) {
        String value = conn.getHeaderField(name);
        return value != null ? value : conn.getHeaderField(fallback);
    }

    /**
     * Finds the charset parameter: "text/html; charset=GBK" gives "GBK". The first parameter
     * starting with "charset" ends the search. An empty value or a missing Content-Type gives
     * UTF-8.
     */
    private static String getResponseCharset(String ctype) {
        if (!StringUtils.isEmpty(ctype)) {
            for (String param : ctype.split(";")) {
                param = param.trim();
                if (param.startsWith("charset")) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2 && !StringUtils.isEmpty(pair[1])) {
                        return pair[1].trim();
                    }
                    break;
                }
            }
        }
        return DEFAULT_CHARSET;
    }

    /**
     * Adds the query with the right separator: "/a" gives "/a?q", "/a?x=1" gives "/a?x=1&q", and
     * "/a?x=1&" gives "/a?x=1&q".
     */
    private static String buildGetUrl(String url, String query) {
        if (StringUtils.isEmpty(query)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : url.endsWith("&") ? "" : "&") + query;
    }

    public static String buildJson(Object params) {
        return JSON.toJSONString(params);
    }

    /**
     * Joins entries as key=value with '&', in the map's iteration order. Values are URL-encoded in
     * charset but keys are not, so {q="a b"} with UTF-8 gives q=a+b. Entries with an empty key or
     * a null value are dropped. A null or empty map gives null, but a map whose entries are all
     * dropped gives "".
     */
    public static String buildQuery(Map<String, String> params, String charset) throws IOException {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(entry.getKey()).append('=')
                .append(URLEncoder.encode(entry.getValue(), charset));
        }
        return query.toString();
    }

    /**
     * Same joining as buildQuery but values go in raw, so a value containing & or = splits
     * differently when the text is parsed.
     */
    public static String buildQueryWithoutEncode(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return query.toString();
    }

    /**
     * Splits each pair at its first '=' and URL-decodes the value as UTF-8. Pairs without '=' or
     * with an empty key are skipped, and a repeated key keeps its last value. For example,
     * "a=1&b=x%20y&c" gives {a=1, b=x y}.
     */
    public static Map<String, String> splitUrlQuery(String query) {
        Map<String, String> result = new HashMap<String, String>();
        if (StringUtils.isEmpty(query)) {
            return result;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !StringUtils.isEmpty(kv[0])) {
                try {
                    result.put(kv[0], URLDecoder.decode(kv[1], DEFAULT_CHARSET));
                } catch (IOException e) {
                    result.put(kv[0], kv[1]);
                }
            }
        }
        return result;
    }
}
