/*
 * Sends gateway API requests through Apache HttpClient and turns the replies into the SDK's
 * HttpResponse. The public doPostOrPut and doGetOrDelete overloads turn the parameters into a body
 * or a query string and hand off to private workers. They log the request and the reply body in a
 * finally block, whether the call succeeds or fails. The workers build the request with timeouts,
 * can encrypt the body, sign the method, path and body with the given secret keys, add the
 * caller's headers and execute. They then collect the headers, check the status, read the body,
 * can decrypt it and can verify the reply's signature. Every call uses the one HttpClient held in
 * the single field.
 */
package com.alipay.sofa.gateway.api.internal.util.network.impl.httpComponents;

import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.exception.ApiException;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptClient;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptEnum;
import com.alipay.sofa.gateway.api.internal.util.ApiLogger;
import com.alipay.sofa.gateway.api.internal.util.StringUtils;
import com.alipay.sofa.gateway.api.internal.util.TraceUtil;
import com.alipay.sofa.gateway.api.internal.util.io.IOUtils;
import com.alipay.sofa.gateway.api.internal.util.network.ApiHttpClient;
import com.alipay.sofa.gateway.api.internal.util.network.Body;
import com.alipay.sofa.gateway.api.internal.util.network.HttpResponse;
import com.alipay.sofa.gateway.api.internal.util.network.WebUtils;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignResponse;
import com.alipay.sofa.gateway.api.internal.util.sign.http.HttpSignUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class HttpComponentsClient implements ApiHttpClient {

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Null after the no-argument constructor, so setHttpClient must be called before any request,
     * since every worker calls execute on it directly.
     */
    private HttpClient          httpClient;

    public HttpComponentsClient() {

    }

    public HttpComponentsClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public HttpResponse doPostOrPut(String method, String url, Object params,
                                    Map<String, String> headerParams,
                                    List<ApiSecretKey> apiSecretKeys, String charset,
                                    int connectTimeout, int connRequestTimeout, int readTimeout,
                                    boolean check, EncryptEnum encryptType, String pubKey,
                                    boolean needEncrypt, boolean needDetailResponse)
                                                                                    throws IOException {
        // 预留日志记录的字段
        String query = null;
        // Stays null if the request throws, so the finally log then records no reply body.
        String rsp = null;
        try {
            // headerParams must not be null here. The lookup uses the exact key "Content-Type",
            // and an empty or missing value falls back to JSON.
            String ctype = headerParams.get("Content-Type");
            if (StringUtils.isEmpty(ctype)) {
                ctype = "application/json";
            }

            // Matching is by exact string equality, so a header value that already carries
            // parameters, such as a charset, falls to the toString branch. A String params with
            // the JSON type is sent as is, and a Map with the form type becomes an unencoded
            // key=value query.
            if (StringUtils.equals(ctype, "application/json") && !(params instanceof String)) {
                query = WebUtils.buildJson(params);
            } else if (StringUtils.equals(ctype, "application/x-www-form-urlencoded")
                       && (params instanceof Map)) {
                query = WebUtils.buildQueryWithoutEncode((Map<String, String>) params);
            } else {
                query = params.toString();
            }

            // Content-Type附加字符集
            ctype = ctype + ";charset=" + charset;
            // ctype now carries the charset, e.g. "application/json" with "UTF-8" becomes
            // "application/json;charset=UTF-8". The worker later parses this to pick the charset
            // for decoding the reply.
            byte[] content = new byte[0];
            if (query != null) {
                content = query.getBytes(charset);
            }

            // 执行请求
            HttpResponse resp = doPostOrPut(method, url, ctype, content, headerParams,
                apiSecretKeys, connectTimeout, connRequestTimeout, readTimeout, check,
                encryptType, pubKey, needEncrypt, needDetailResponse);
            rsp = resp.getBody();
            return resp;
        } finally {
            // 打印业务日志消息
            ApiLogger.logBiz(url, query, headerParams, rsp);
        }

    }

    /**
     * Unlike the Object overload, any Content-Type in headerParams is not consulted, and the body
     * is always labelled JSON with the given charset.
     */
    @Override
    public HttpResponse doPostOrPut(String method, String url, String paramsJson,
                                    Map<String, String> headerParams,
                                    List<ApiSecretKey> apiSecretKeys, String charset,
                                    int connectTimeout, int connRequestTimeout, int readTimeout,
                                    boolean check, EncryptEnum encryptType, String pubKey,
                                    boolean needEncrypt, boolean needDetailResponse)
                                                                                    throws IOException {

        // 请求内容为JSON,Content-Type附加字符集
        String ctype = "application/json;charset=" + charset;
        String rsp = null;
        // A null paramsJson sends an empty body rather than failing.
        byte[] content = new byte[0];
        try {
            if (paramsJson != null) {
                content = paramsJson.getBytes(charset);
            }

            // 执行请求
            HttpResponse resp = doPostOrPut(method, url, ctype, content, headerParams,
                apiSecretKeys, connectTimeout, connRequestTimeout, readTimeout, check,
                encryptType, pubKey, needEncrypt, needDetailResponse);
            rsp = resp.getBody();
            return resp;
        } finally {
            // 打印业务日志消息
            ApiLogger.logBiz(url, paramsJson, headerParams, rsp);
        }

    }

    /**
     * Parameters go into the URL as a query string encoded with the given charset, unlike form
     * POST bodies, which are left unencoded. The encoded string is what gets logged.
     */
    @Override
    public HttpResponse doGetOrDelete(String method, String url, Map<String, String> params,
                                      Map<String, String> headerParams,
                                      List<ApiSecretKey> apiSecretKeys, String charset,
                                      int connectTimeout, int connRequestTimeout, int readTimeout,
                                      boolean check, boolean needDetailResponse) throws IOException {
        // Built before the try, so a failure here is thrown without the business log entry.
        String query = WebUtils.buildQuery(params, charset);

        String rsp = null;
        try {
            // 执行请求
            HttpResponse resp = doGetOrDelete(method, url, query, headerParams, apiSecretKeys,
                connectTimeout, connRequestTimeout, readTimeout, check, needDetailResponse);
            rsp = resp.getBody();
            return resp;
        } finally {
            ApiLogger.logBiz(url, query, headerParams, rsp);
        }

    }

    /**
     * 执行HTTP POST/PUT请求
     *
     * @param url             请求地址
     * @param ctype           请求类型
     * @param content         请求字节数组
     * @param headerParams    自定义HTTP HEADER参数
     * @param connectTimeout  连接超时时间
     * @param check           是否验签
     * @return 响应对象
     * @throws IOException IOException
     */
    private HttpResponse doPostOrPut(String method, String url, String ctype, byte[] content,
                                     Map<String, String> headerParams,
                                     List<ApiSecretKey> apiSecretKeys, int connectTimeout,
                                     int connRequestTimeout, int readTimeout, boolean check,
                                     EncryptEnum encryptType, String pubKey, boolean needEncrypt,
                                     boolean needDetailResponse) throws IOException {
        HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase = null;
        // Declared outside the try so that finally can close it. It stays null when execute fails,
        // which skips both the close and the connection details in the error log.
        org.apache.http.HttpResponse response = null;
        HttpResponse resp = new HttpResponse();

        try {
            // The method is matched ignoring case; anything other than POST, PUT or PATCH,
            // including null, is sent as POST.
            if ("POST".equalsIgnoreCase(method)) {
                httpEntityEnclosingRequestBase = new HttpPost(url);
            } else if ("PUT".equalsIgnoreCase(method)) {
                httpEntityEnclosingRequestBase = new HttpPut(url);
            } else if ("PATCH".equalsIgnoreCase(method)) {
                httpEntityEnclosingRequestBase = new HttpPatch(url);
            } else {
                // 其他请求方式调用POST
                httpEntityEnclosingRequestBase = new HttpPost(url);
            }

            // Three separate limits in milliseconds: opening the connection, leasing one from the
            // pool, and waiting between reads.
            RequestConfig.Builder builder = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connRequestTimeout).setSocketTimeout(readTimeout);
            RequestConfig config = builder.build();
            httpEntityEnclosingRequestBase.setConfig(config);

            // 加密处理
            EncryptClient client = null;
            // Encryption runs before the entity is built and before signing, so both the sent body
            // and the signature cover the ciphertext. encode gets headerParams before it is copied
            // onto the request, so whatever the map holds afterwards is what is sent.
            if (needEncrypt) {
                if (StringUtils.isEmpty(pubKey)) {
                    throw new ApiException(ApiErrorCode.ENCRYPT_KEY_EMPTY);
                }

                if (null == encryptType) {
                    throw new ApiException(ApiErrorCode.ENCRYPT_TYPE_EMPTY);
                }

                client = new EncryptClient(pubKey, encryptType);
                content = client.encode(content, headerParams);
            }

            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(content);
            byteArrayEntity.setContentType(ctype);
            httpEntityEnclosingRequestBase.setEntity(byteArrayEntity);

            // 设置缺省请求头
            httpEntityEnclosingRequestBase.setHeader("Accept", "*/*");
            httpEntityEnclosingRequestBase.setHeader("User-Agent", "atg-sdk-java");

            // 添加签名的HTTP Header参数
            if (null != apiSecretKeys) {
                // The signature covers the method, the URI path without its query string and the
                // final content bytes. Its headers are set with setHeader, replacing any header of
                // the same name set so far.
                SignResponse<String, String> signed = HttpSignUtil.requestSign(
                    httpEntityEnclosingRequestBase.getMethod(), httpEntityEnclosingRequestBase
                        .getURI().getPath(), content, apiSecretKeys);

                for (Map.Entry<String, String> entry : signed.entrySet()) {
                    httpEntityEnclosingRequestBase.setHeader(entry.getKey(), entry.getValue());
                }
            }

            // 构造HTTP请求HEADER参数
            addParam2Header(httpEntityEnclosingRequestBase, headerParams);

            // The cast here and the close in finally assume the configured HttpClient returns
            // CloseableHttpResponse objects.
            response = httpClient.execute((HttpUriRequest) httpEntityEnclosingRequestBase);

            // 解析响应报文中的Header参数
            Map<String, List<String>> headers = getResponseHeaders(response);
            resp.setHeaders(headers);
            // The reply charset is taken from the request ctype, not from the reply's own
            // Content-Type, so a request sent as UTF-8 has its reply decoded as UTF-8.
            resp.setResponseCode(response.getStatusLine().getStatusCode());

            // 解析响应报文的Body
            Body rspBody = getResponseBody(response, ctype, needDetailResponse);

            // 解密处理
            if (needEncrypt) {
                // client is non-null here because the same needEncrypt flag created it above; an
                // empty or missing body is left as is.
                byte[] bytes = rspBody.getBodyBytes();
                if (null != bytes && bytes.length > 0) {
                    rspBody.setBody(client.decode(bytes));
                }
            }

            // 验签处理
            if (null != apiSecretKeys && check) {
                // Runs only when keys were given and check is true, and after decryption, so it
                // checks the body as replaced by setBody. The text is re-encoded with the Body's
                // charset to get the bytes checked.
                HttpSignUtil.checkSign(
                    httpEntityEnclosingRequestBase.getURI().getPath(),
                    httpEntityEnclosingRequestBase.getMethod(),
                    headers,
                    rspBody.getBody().getBytes(rspBody.getCharset()),
                    apiSecretKeys);
            }

            String body = rspBody.getBody();
            resp.setBody(body);
        } catch (IOException e) {
            // app_key and method are pulled from the URL's query for the error log, and the map is
            // empty when the URL has no '?'. Connection details are logged only when a reply
            // arrived; earlier failures such as a connect timeout are rethrown without this log.
            Map<String, String> map = getParamsFromUrl(url);
            if (response != null) {
                HttpURLConnection conn = new MockHttpURLConnection(new URL(url), response
                    .getStatusLine().getStatusCode());
                ApiLogger.logCommError(e, conn, map.get("app_key"),
                    map.get("method"), content);
            }
            throw e;
        } finally {
            // 释放请求链接资源
            if (response != null) {
                ((CloseableHttpResponse) response).close();
            }
        }
        return resp;
    }

    /**
     * 执行HTTP GET/DELETE请求
     *
     * @param url             请求地址
     * @param query           请求参数字符串
     * @param headerParams    自定义HTTP HEADER参数
     * @param connectTimeout  连接超时时间
     * @param check           是否验签
     * @return 响应对象
     * @throws IOException IOException
     */
    private HttpResponse doGetOrDelete(String method, String url, String query,
                                       Map<String, String> headerParams,
                                       List<ApiSecretKey> apiSecretKeys, int connectTimeout,
                                       int connRequestTimeout, int readTimeout, boolean check,
                                       boolean needDetailResponse) throws IOException {
        HttpRequestBase httpRequestBase = null;
        org.apache.http.HttpResponse response = null;
        HttpResponse resp = new HttpResponse();
        try {
            // An empty ctype makes getResponseCharset return the UTF-8 default for every GET or
            // DELETE reply.
            String ctype = "";
            String fullUrl;
            try {
                // A malformed URL throws MalformedURLException, an IOException, so the catch below
                // logs it like a transport failure.
                fullUrl = buildGetUrl(url, query);

                if ("GET".equalsIgnoreCase(method)) {
                    httpRequestBase = new HttpGet(fullUrl);
                } else if ("DELETE".equalsIgnoreCase(method)) {
                    httpRequestBase = new HttpDelete(fullUrl);
                } else {
                    // 其他请求方式调用GET
                    httpRequestBase = new HttpGet(fullUrl);
                }

                RequestConfig.Builder builder = RequestConfig.custom().setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connRequestTimeout).setSocketTimeout(readTimeout);
                RequestConfig config = builder.build();
                httpRequestBase.setConfig(config);

                // 添加签名的HTTP Header参数
                if (null != apiSecretKeys) {
                    // Signed with a null body and the bare path, so the query parameters in
                    // fullUrl are not part of the signed input.
                    SignResponse<String, String> signed = HttpSignUtil.requestSign(httpRequestBase
                        .getMethod(), httpRequestBase.getURI().getPath(), null, apiSecretKeys);

                    for (Map.Entry<String, String> entry : signed.entrySet()) {
                        httpRequestBase.setHeader(entry.getKey(), entry.getValue());
                    }
                }

                // 构造HTTP请求HEADER参数
                addParam2Header(httpRequestBase, headerParams);

                response = httpClient.execute((HttpUriRequest) httpRequestBase);

                // 解析响应报文中的Header参数
                Map<String, List<String>> headers = getResponseHeaders(response);
                resp.setHeaders(headers);
                resp.setResponseCode(response.getStatusLine().getStatusCode());

                // 解析响应报文的Body
                Body rspBody = getResponseBody(response, ctype, needDetailResponse);

                if (null != apiSecretKeys && check) {
                    HttpSignUtil.checkSign(
                        httpRequestBase.getURI().getPath(),
                        httpRequestBase.getMethod(),
                        headers,
                        rspBody.getBody().getBytes(rspBody.getCharset()),
                        apiSecretKeys);
                }
                String body = rspBody.getBody();
                resp.setBody(body);
            } catch (IOException e) {
                Map<String, String> map = getParamsFromUrl(url);
                // Unlike the POST worker, this logs every IOException, including those raised
                // before any reply, passing the URL string and the encoded query.
                ApiLogger.logCommError(e, url, map.get("app_key"),
                    map.get("method"), query);
                throw e;
            }
        } finally {
            // 释放请求链接资源
            if (response != null) {
                ((CloseableHttpResponse) response).close();
            }
        }
        return resp;

    }

    private Map<String, List<String>> getResponseHeaders(org.apache.http.HttpResponse response) {

        // Names are kept as sent, since HashMap keys are case-sensitive. Repeated headers gather
        // into one list in arrival order, and a header with a null value leaves its name mapped to
        // an empty list.
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        Header[] allHeaders = response.getAllHeaders();
        for (Header header : allHeaders) {
            List<String> list = headers.computeIfAbsent(header.getName(), k -> new ArrayList<>());
            if (header.getValue() != null) {
                list.add(header.getValue());
            }
        }
        return headers;
    }

    /**
     * Uses addHeader, so a caller header sharing a name with Accept, User-Agent or a signature
     * header goes out as an extra value rather than replacing it.
     */
    private void addParam2Header(HttpRequestBase entityRequest, Map<String, String> headerParams) {
        for (Map.Entry<String, String> entry : headerParams.entrySet()) {
            entityRequest.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 获取返回内容
     *
     * @param response
     *            接口返回对象
     * @param ctype
     *            请求类型
     * @param needDetailResponse
     *            是否需要返回详细信息。
     * @return 返回内容
     * @throws IOException
     *             异常
     */
    protected Body getResponseBody(org.apache.http.HttpResponse response, String ctype,
                                   boolean needDetailResponse) throws IOException {
        // The status is checked before the entity is read. With needDetailResponse a non-2xx reply
        // passes through, and its body is returned to the caller.
        responseStatusCheck(response, needDetailResponse);
        String charset = getResponseCharset(ctype);
        HttpEntity entity = response.getEntity();

        byte[] respBody = null;
        try {
            // A reply with no entity yields an empty byte array.
            respBody = entity == null ? new byte[0] : IOUtils.toByteArray(entity.getContent());
        } catch (Exception e) {
            // With needDetailResponse a read failure becomes the body text "request faild:" plus
            // the exception message. getBytes takes no argument here, so that text uses the
            // platform default charset; otherwise the exception is rethrown.
            if (needDetailResponse) {
                respBody = ("request faild:" + e.getMessage()).getBytes();
                return new Body(respBody, charset);
            }

            throw e;
        }

        return new Body(respBody, charset);
    }

    private void responseStatusCheck(org.apache.http.HttpResponse response,
                                     boolean needDetailResponse) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        // A non-2xx reply without needDetailResponse throws ApiException, with the status as its
        // code, e.g. "404". Its message joins the trace id, the gateway code and message headers,
        // the status and the reason phrase.
        if (!isOK(statusCode) && !needDetailResponse) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("traceId:[").append(TraceUtil.getTraceId());
            errorMsg.append("],网关错误码:[").append(getCode(response));
            errorMsg.append("],网关错误信息:[").append(getMessage(response));
            errorMsg.append("],HTTP状态码:[").append(statusCode);
            errorMsg.append("], 服务端错误信息:[").append(response.getStatusLine().getReasonPhrase())
                .append("].");
            throw new ApiException(String.valueOf(statusCode), errorMsg.toString());
        }
    }

    private boolean isOK(int statusCode) throws IOException {
        // 200 through 299 count as success: 204 passes, 199 and 300 fail.
        if (statusCode < 200 || statusCode >= 300) {
            return false;
        }
        return true;
    }

    private String getCode(org.apache.http.HttpResponse response) {
        // The result-status header is preferred, with the plain status header as fallback. When
        // neither is present the null appears as the text "null" in the error message.
        Header header = response.getFirstHeader("x-teldanix-Result-Status");
        if (header != null) {
            return header.getValue();
        }
        header = response.getFirstHeader("x-teldanix-status");
        if (header != null) {
            return header.getValue();
        }
        return null;
    }

    private String getMessage(org.apache.http.HttpResponse response) {
        // Same order of preference as getCode: the memo header first, then the message header,
        // otherwise null.
        Header header = response.getFirstHeader("x-teldanix-memo");
        if (header != null) {
            return header.getValue();
        }
        header = response.getFirstHeader("x-teldanix-message");
        if (header != null) {
            return header.getValue();
        }
        return null;
    }

    /**
     * 从Content-Type中获取编码方式
     *
     * @param ctype Content-Type
     * @return 编码方式
     */
    private String getResponseCharset(String ctype) {
        // Stays UTF-8 when ctype is empty or has no charset parameter.
        String charset = DEFAULT_CHARSET;

        if (!StringUtils.isEmpty(ctype)) {
            String[] params = ctype.split(";");
            for (String param : params) {
                param = param.trim();
                // The first parameter starting with "charset" ends the scan:
                // "application/json;charset=GBK" yields "GBK", while "charset=" with an empty
                // value keeps UTF-8.
                if (param.startsWith("charset")) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2) {
                        if (!StringUtils.isEmpty(pair[1])) {
                            charset = pair[1].trim();
                        }
                    }
                    return charset;
                }
            }
        }
        return charset;
    }

    private Map<String, String> getParamsFromUrl(String url) {
        Map<String, String> map = null;
        // Only the part after the first '?' is split. A new empty map is returned when there is no
        // query or splitUrlQuery gives null, so callers can call get without a null check.
        if (url != null && url.indexOf('?') != -1) {
            map = WebUtils.splitUrlQuery(url.substring(url.indexOf('?') + 1));
        }

        if (map == null) {
            map = new HashMap<String, String>();
        }

        return map;
    }

    /**
     * 构建GET方式请求URL
     *
     * @param strUrl 请求地址
     * @param query  查询参数
     * @return 请求URL
     * @throws IOException
     */
    private String buildGetUrl(String strUrl, String query) throws IOException {
        if (StringUtils.isEmpty(query)) {
            return strUrl;
        }
        // Parsed only to test for an existing query; the original string is what gets extended.
        URL url = new URL(strUrl);
        if (StringUtils.isEmpty(url.getQuery())) {
            if (strUrl.endsWith("?")) {
                strUrl = strUrl + query;
            } else {
                strUrl = strUrl + "?" + query;
            }
        } else {
            if (strUrl.endsWith("&")) {
                strUrl = strUrl + query;
            } else {
                strUrl = strUrl + "&" + query;
            }
        }

        return strUrl;
    }

}
