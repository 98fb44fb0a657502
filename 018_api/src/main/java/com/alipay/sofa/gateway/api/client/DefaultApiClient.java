/*
 * Sends requests to a gateway whose root URL is fixed at construction and turns the replies into
 * ApiResponse objects. Each public execute variant fills in default timeouts or a parser and then
 * calls _execute. _execute picks the transport, builds system headers with getSystemParams, sends
 * the call and hands the body, headers and status to resultHandler for parsing. executeRaw makes
 * the same transport choice for a bare path and header map, and returns the HttpResponse unparsed.
 * Setters change shared fields such as httpClient, clientConfig and the encryption settings, and
 * every later call reads their current values.
 */
package com.alipay.sofa.gateway.api.client;

import com.alipay.sofa.gateway.api.domain.ApiConstants;
import com.alipay.sofa.gateway.api.domain.ApiSSLKey;
import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.domain.request.AbstractApiRequest;
import com.alipay.sofa.gateway.api.domain.request.ApiRequest;
import com.alipay.sofa.gateway.api.domain.response.ApiResponse;
import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.exception.ApiException;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptEnum;
import com.alipay.sofa.gateway.api.internal.parser.json.ObjectJsonParser;
import com.alipay.sofa.gateway.api.internal.parser.json.ObjectStringParser;
import com.alipay.sofa.gateway.api.internal.util.ApiLogger;
import com.alipay.sofa.gateway.api.internal.util.Asserts;
import com.alipay.sofa.gateway.api.internal.util.StringHashMap;
import com.alipay.sofa.gateway.api.internal.util.TraceUtil;
import com.alipay.sofa.gateway.api.internal.util.network.ApiClientConfig;
import com.alipay.sofa.gateway.api.internal.util.network.ApiHttpClient;
import com.alipay.sofa.gateway.api.internal.util.network.HttpClientFactory;
import com.alipay.sofa.gateway.api.internal.util.network.HttpResponse;
import com.alipay.sofa.gateway.api.internal.util.network.WebUtils;
import com.alipay.sofa.gateway.api.internal.util.network.impl.httpComponents.HttpComponentsClient;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SupportedRequestTypeEnum;
import com.alipay.sofa.gateway.api.net.NetUtil;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class DefaultApiClient implements ApiClient {

    /**
     * url 补齐 '/'
     */
    private static final String            SUFFIX = "/";

    /**
     * gatewayUrl 网关根地址
     */
    private String                         gatewayUrl;

    /**
     * secretKeys 签名密钥列表
     */
    private List<ApiSecretKey>             secretKeys;

    /**
     * encryptType 安全加密类型
     */
    private EncryptEnum                    encryptType;

    /**
     * apiSSLKey ssl证书配置
     */
    private ApiSSLKey                      apiSSLKey;

    /**
     * pubKey pem格式的公钥串
     */
    private String                         pubKey = "";

    /**
     * Client-wide switch for body encryption. A POST or PUT is encrypted only when both this flag
     * and the request's own flag are true. It is set by the encrypting constructor or by
     * setNeedEncrypt.
     */
    private boolean                        needEncrypt = false;

    /**
     * When true, every call asks for the detailed response. A request can also ask on its own,
     * because _execute ORs the two flags.
     */
    private boolean                        needDetailResponse = false;

    /**
     * Only the WebUtils path receives this proxy; it is not passed when httpClient or clientConfig
     * is set.
     */
    private Proxy                          proxy;

    /**
     * Config for HttpClientFactory, used only while httpClient is null. On that path it also
     * supplies the connection-request timeout.
     */
    private ApiClientConfig                clientConfig;

    /**
     * Caller-supplied Apache HttpClient. When set, it takes priority over clientConfig and is
     * wrapped in a new HttpComponentsClient on each call.
     */
    private HttpClient                     httpClient;

    /**
     * Connection-request timeout in milliseconds, used only with the injected httpClient; the
     * clientConfig path takes its own value instead.
     */
    private int                            connRequestTimeout = 3000;

    /**
     * When true, each request carries the host string of the local socket address under
     * X-Mosng-Client-IP. It is put after the caller's headers, so it replaces any entry with the
     * same name.
     */
    private boolean                        needOriginClientIp = true;

    /**
     * 构造器
     *
     * @param gatewayUrl
     *            网关根地址
     */
    public DefaultApiClient(String gatewayUrl) {
        // The root must be non-empty. A missing trailing '/' is added so that a path such as
        // 'user/get' appends straight after it; a root that already ends in '/' is kept as is.
        Asserts.notEmpty(gatewayUrl, ApiErrorCode.GATEWAYURL_EMPTY);
        this.gatewayUrl = gatewayUrl.endsWith(SUFFIX) ? gatewayUrl : gatewayUrl.concat(SUFFIX);
    }

    /**
     * 默认构造函数（弃用）
     */
    @Deprecated
    public DefaultApiClient(String gatewayUrl, String appId, List<ApiSecretKey> secretKeys) {
        // appId is only checked for null after delegating, and it is never stored.
        this(gatewayUrl, secretKeys);
        Asserts.notNull(appId);
    }

    /**
     * 默认构造函数
     *
     * @param gatewayUrl
     *            网关根地址
     * @param secretKeys
     *            签名密钥列表
     */
    public DefaultApiClient(String gatewayUrl, List<ApiSecretKey> secretKeys) {
        Asserts.notEmpty(gatewayUrl, ApiErrorCode.GATEWAYURL_EMPTY);
        // The key list is kept by reference and passed to every signing call.
        Asserts.notEmpty(secretKeys, ApiErrorCode.SECRET_EMPTY);

        this.gatewayUrl = gatewayUrl.endsWith(SUFFIX) ? gatewayUrl : gatewayUrl.concat(SUFFIX);
        this.secretKeys = secretKeys;
    }

    /**
     * 构造器
     *
     * @param gatewayUrl
     *            网关根地址
     * @param apiSSLKey
     *            SSL证书配置
     */
    public DefaultApiClient(String gatewayUrl, ApiSSLKey apiSSLKey) {
        Asserts.notEmpty(gatewayUrl, ApiErrorCode.GATEWAYURL_EMPTY);
        // This variant sets no secret keys, so secretKeys stays null for every call this client
        // makes.
        Asserts.notNull(apiSSLKey, ApiErrorCode.SSL_CONFIG_EMPTY);

        this.gatewayUrl = gatewayUrl.endsWith(SUFFIX) ? gatewayUrl : gatewayUrl.concat(SUFFIX);
        this.apiSSLKey = apiSSLKey;
    }

    /**
     * 默认构造函数
     *
     * @param gatewayUrl
     *            网关根地址
     * @param secretKeys
     *            签名密钥列表
     * @param apiSSLKey
     *            SSL证书配置
     */
    public DefaultApiClient(String gatewayUrl, List<ApiSecretKey> secretKeys, ApiSSLKey apiSSLKey) {
        Asserts.notEmpty(gatewayUrl, ApiErrorCode.GATEWAYURL_EMPTY);
        Asserts.notEmpty(secretKeys, ApiErrorCode.SECRET_EMPTY);
        Asserts.notNull(apiSSLKey, ApiErrorCode.SSL_CONFIG_EMPTY);

        this.gatewayUrl = gatewayUrl.endsWith(SUFFIX) ? gatewayUrl : gatewayUrl.concat(SUFFIX);
        this.secretKeys = secretKeys;
        this.apiSSLKey = apiSSLKey;
    }

    /**
     * 带安全加密构造器
     *
     * @param gatewayUrl
     *            网关根地址
     * @param secretKeys
     *            签名密钥列表
     * @param encryptType
     *            加密方法名
     * @param pubKey
     *            pem格式的公钥串
     */
    public DefaultApiClient(String gatewayUrl, List<ApiSecretKey> secretKeys,
                            EncryptEnum encryptType, String pubKey) {
        // The URL and key checks run first through delegation, and only then is encryption
        // enabled. This is the only constructor that sets needEncrypt to true.
        this(gatewayUrl, secretKeys);
        Asserts.notNull(encryptType, ApiErrorCode.ENCRYPT_TYPE_EMPTY);
        Asserts.notEmpty(pubKey, ApiErrorCode.ENCRYPT_KEY_EMPTY);

        this.encryptType = encryptType;
        this.pubKey = pubKey;
        this.needEncrypt = true;
    }

    /**
     * 发起服务调用并序列化成泛型类 使用ConnectTimeout=5000,ReadTimeout=10000的默认值
     */
    @Override
    public <T extends ApiResponse> T execute(ApiRequest<T> apiRequest) throws ApiException {
        // Uses the default timeouts from ApiConstants and the JSON parser that the overload below
        // builds.
        return execute(apiRequest, ApiConstants.DEFAULT_CONNECT_TIMEOUT_MS,
            ApiConstants.DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * 发起服务调用并序列化成泛型类，按照传入的connectTimeout、readTimeout设置超时时间
     */
    @Override
    public <T extends ApiResponse> T execute(ApiRequest<T> apiRequest, int connectTimeoutMs,
                                             int readTimeoutMs) throws ApiException {
        // The parser is built from the request's response class, so the reply body is mapped onto
        // T. If a successful reply fails to parse, the error propagates instead of falling back.
        ResponseParser<T> parser = new ObjectJsonParser<>(apiRequest.getResponseClass());

        return _execute(apiRequest, parser, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * 由调用方提供的 parser 解析响应，使用默认超时时间
     */
    @Override
    public <T extends ApiResponse> T execute(ApiRequest<T> apiRequest, ResponseParser<T> parser)
                                                                                                throws ApiException {
        return execute(apiRequest, parser, ApiConstants.DEFAULT_CONNECT_TIMEOUT_MS,
            ApiConstants.DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * 由调用方提供的 parser 解析响应
     */
    @Override
    public <T extends ApiResponse> T execute(ApiRequest<T> apiRequest,
                                             ResponseParser<T> parser, int connectTimeoutMs,
                                             int readTimeoutMs) throws ApiException {
        return _execute(apiRequest, parser, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * handle all the response to a string parser
     */
    @Override
    public <T extends ApiResponse> T executeForString(ApiRequest<T> apiRequest) throws ApiException {
        return executeForString(apiRequest, ApiConstants.DEFAULT_CONNECT_TIMEOUT_MS,
            ApiConstants.DEFAULT_READ_TIMEOUT_MS);
    }

    @Override
    public <T extends ApiResponse> T executeForString(ApiRequest<T> apiRequest,
                                                      int connectTimeoutMs, int readTimeoutMs)
                                                                                              throws ApiException {
        // ObjectStringParser is not an ObjectJsonParser, so resultHandler's empty-object fallback
        // for failed detailed responses never applies here.
        return _execute(apiRequest, new ObjectStringParser<>(apiRequest.getResponseClass()),
            connectTimeoutMs, readTimeoutMs);
    }

    /**
     * 生成请求系统参数
     */
    private Map<String, String> getSystemParams(ApiRequest request) {
        try {
            Map<String, String> protocolParams = new HashMap<String, String>();
            // Defaults go in first so that the request's header params, copied afterwards, replace
            // any default with the same name. For example, a request header x-version=2.0 wins
            // over getApiVersion().
            protocolParams.put("x-method", request.getApiMethodName());
            protocolParams.put("x-version", request.getApiVersion());
            protocolParams.put("x-charset", "UTF-8");
            protocolParams.put("x-teldanix-trace-id", TraceUtil.genTraceId(ApiConstants.TRACE_LENGTH));

            if (null != request.getHeaderParams()) {
                protocolParams.putAll(request.getHeaderParams());
            }
            if (needOriginClientIp) {
                protocolParams.put("X-Mosng-Client-IP", NetUtil.getLocalSocketAddress().getHostString());
            }
            return protocolParams;
        } catch (Exception e) {
            // Any failure, including one from the client IP lookup, becomes an ApiException;
            // _execute's catch then wraps it once more.
            throw new ApiException(e);
        }
    }

    /**
     * Builds the headers for executeRaw. x-method holds the HTTP method name and x-version is
     * fixed at 1.0, and the caller's headers can replace both. A null map leaves only the
     * defaults.
     */
    private Map<String, String> fillupSystemHeaders(Map<String, String> systemHeaders,
                                                    String requestMethod) {
        Map<String, String> protocolParams = new HashMap<String, String>();
        // 传入的 headers 会覆盖同名的默认系统参数
        protocolParams.put("x-method", requestMethod);
        protocolParams.put("x-version", "1.0");
        protocolParams.put("x-charset", "UTF-8");
        protocolParams.put("x-teldanix-trace-id", TraceUtil.genTraceId(ApiConstants.TRACE_LENGTH));
        if (null != systemHeaders) {
            protocolParams.putAll(systemHeaders);
        }
        if (needOriginClientIp) {
            protocolParams.put("X-Mosng-Client-IP", NetUtil.getLocalSocketAddress().getHostString());
        }
        return protocolParams;
    }

    /**
     * 处理网关返回结果，返回为空时，直接返回null
     */
    @SuppressWarnings("unchecked")
    private <T extends ApiResponse> T resultHandler(ResponseParser<T> parser,
                                                    Map<String, Object> result,
                                                    HttpResponse fullRsp,
                                                    boolean apiNeedDetailResponse) {
        if (result == null) {
            return null;
        }
        T tRsp;
        try {
            // 需要详细响应且请求失败时，响应体无法解析则以空对象兜底
            if (apiNeedDetailResponse && !fullRsp.isSuccess()
                && parser instanceof ObjectJsonParser) {

                // Because this branch parses inside try blocks, a failed detailed reply still
                // gives a T. That empty T still receives the raw body, headers and code below.
                if (null == fullRsp.getBody()) {
                    tRsp = parser.parse("{}");
                } else {
                    try {
                        tRsp = parser.parse((String) result.get("rsp"));
                    } catch (Throwable e) {
                        // Catching Throwable means that errors, not just exceptions, thrown by the
                        // parser also fall back to '{}'.
                        tRsp = parser.parse("{}");
                    }
                }
            } else {
                // In every other case, including successful replies, parse failures propagate to
                // the catch below.
                tRsp = parser.parse((String) result.get("rsp"));
            }
            // 设置原始返回值
            tRsp.setBody((String) result.get("rsp"));
            // These casts rely on the value types that _execute stores under 'headers' and
            // 'responseCode'. Any other type there would throw ClassCastException into the catch
            // below.
            tRsp.setHeaders((Map<String, List<String>>) result.get("headers"));
            tRsp.setResponseCode((Integer) result.get("responseCode"));

            return tRsp;
        } catch (RuntimeException e) {
            // The raw body is logged before rethrowing, so the reply that broke parsing can be
            // seen. _execute then wraps the exception in an ApiException.
            ApiLogger.logBizError((String) result.get("rsp"));
            throw e;
        }

    }

    /**
     * Sends a raw call with the default timeouts. Encryption applies only when both the client
     * field and this needEncrypt argument are true. needHeaders reaches GET and DELETE unchanged,
     * but for POST and PUT it is ANDed with needDetailResponse.
     */
    public HttpResponse executeRaw(String path, String method, Map<String, String> headers,
                                   Map<String, String> params, boolean checkSign,
                                   boolean needEncrypt, boolean needHeaders) {
        return _executeRaw(path, method, headers, params, ApiConstants.DEFAULT_CONNECT_TIMEOUT_MS,
            ApiConstants.DEFAULT_READ_TIMEOUT_MS, checkSign, needEncrypt,
            needHeaders);
    }

    public HttpResponse _executeRaw(String path, String method, Map<String, String> headers,
                                    Map<String, String> params, int connectTimeout,
                                    int readTimeout, boolean checkSign, boolean needEncrypt,
                                    boolean needHeaders) throws ApiException {
        // path is appended right after the normalized root, with no separator handling.
        StringBuilder urlSb = new StringBuilder(gatewayUrl);
        urlSb.append(path);
        try {
            HttpResponse fullRsp;
            // With neither httpClient nor clientConfig set, the static WebUtils calls are used.
            // This is the only path that passes apiSSLKey and proxy, and the trailing true here
            // always enables redirects.
            if (httpClient == null && clientConfig == null) {
                // Method names must match the enum names exactly. So 'get' or a null method falls
                // into the UnsupportedOperationException branch, for example 'Unsupport request
                // type:null'.
                if (SupportedRequestTypeEnum.GET.name().equals(method)
                    || SupportedRequestTypeEnum.DELETE.name().equals(method)) {
                    fullRsp = WebUtils.doGetOrDelete(method, urlSb.toString(), params,
                        fillupSystemHeaders(headers, method), secretKeys, "UTF-8",
                        connectTimeout, readTimeout, checkSign, needHeaders, apiSSLKey, proxy, true);
                } else if (SupportedRequestTypeEnum.POST.name().equals(method)
                           || SupportedRequestTypeEnum.PUT.name().equals(method)) {
                    fullRsp = WebUtils.doPostOrPut(method, urlSb.toString(), params,
                        fillupSystemHeaders(headers, method), secretKeys, "UTF-8",
                        connectTimeout, readTimeout, checkSign, encryptType, pubKey,
                        this.needEncrypt && needEncrypt, needDetailResponse && needHeaders,
                        apiSSLKey, proxy, true);
                } else {
                    throw new UnsupportedOperationException("Unsupport request type:" + method);
                }
            } else {
                int connRequestTimeout;
                ApiHttpClient client;
                // An injected httpClient takes priority over clientConfig. Each call wraps it in a
                // new HttpComponentsClient and uses the connRequestTimeout field, which is 3000 ms
                // unless set.
                if (httpClient != null) {
                    client = new HttpComponentsClient(httpClient);
                    connRequestTimeout = this.connRequestTimeout;
                } else {
                    client = HttpClientFactory.getHttpClient(clientConfig);
                    connRequestTimeout = clientConfig.getConnRequestTimeout();
                }
                if (SupportedRequestTypeEnum.GET.name().equals(method)
                    || SupportedRequestTypeEnum.DELETE.name().equals(method)) {
                    fullRsp = client.doGetOrDelete(method, urlSb.toString(), params,
                        fillupSystemHeaders(headers, method), secretKeys, "UTF-8",
                        connectTimeout, connRequestTimeout, readTimeout, checkSign, needHeaders);
                } else if (SupportedRequestTypeEnum.POST.name().equals(method)
                           || SupportedRequestTypeEnum.PUT.name().equals(method)) {
                    fullRsp = client.doPostOrPut(method, urlSb.toString(), params,
                        fillupSystemHeaders(headers, method), secretKeys, "UTF-8",
                        connectTimeout, connRequestTimeout, readTimeout, checkSign, encryptType,
                        pubKey, this.needEncrypt && needEncrypt, needDetailResponse && needHeaders);
                } else {
                    throw new UnsupportedOperationException("Unsupport request type:" + method);
                }
            }

            return fullRsp;

        } catch (UnsupportedOperationException e) {
            // UnsupportedOperationException is rethrown as is, so callers see the rejected method
            // name. Every other exception is wrapped in ApiException.
            throw e;
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    private <T extends ApiResponse> T _execute(ApiRequest<T> apiRequest,
                                               ResponseParser<T> parser, int connectTimeout,
                                               int readTimeout) throws ApiException {
        // Only AbstractApiRequest exposes per-request encryption and detail flags. Other
        // ApiRequest types never encrypt and use only the client-wide detail flag.
        boolean apiNeedEncrypt = false;
        boolean apiNeedDetailResponse = needDetailResponse;
        if (apiRequest instanceof AbstractApiRequest) {
            @SuppressWarnings("rawtypes")
            AbstractApiRequest request = (AbstractApiRequest) apiRequest;
            apiNeedEncrypt = request.needEncrypt();
            // Detail is requested when either the client or the request asks; for example, client
            // false and request true gives true.
            apiNeedDetailResponse = needDetailResponse || request.needDetailResponse();
        }
        Map<String, Object> result = new HashMap<String, Object>();
        StringBuilder urlSb = new StringBuilder(gatewayUrl);
        urlSb.append(apiRequest.getPath());
        String method = apiRequest.getRequestType();
        Object params = null;
        try {
            HttpResponse fullRsp;
            if (httpClient == null && clientConfig == null) {
                if (SupportedRequestTypeEnum.GET.name().equals(method)
                    || SupportedRequestTypeEnum.DELETE.name().equals(method)) {
                    /** only the simple parameters are needed for get/delete. */
                    Map<String, String> textParams = getBizTextParam(apiRequest);
                    // The WebUtils path passes the request's autoRedirect(), the SSL key and the
                    // proxy; the client path below passes none of them.
                    fullRsp = WebUtils.doGetOrDelete(method, urlSb.toString(),
                        textParams, getSystemParams(apiRequest), secretKeys,
                        "UTF-8", connectTimeout, readTimeout, apiRequest.checkSign(),
                        apiNeedDetailResponse, apiSSLKey, proxy, apiRequest.autoRedirect());
                    params = textParams;
                } else if (SupportedRequestTypeEnum.POST.name().equals(method)
                           || SupportedRequestTypeEnum.PUT.name().equals(method)) {
                    /** For post/put all the parameters are needed. */
                    params = null == apiRequest.getBizParamObj() ? apiRequest.getBizParams()
                        : apiRequest.getBizParamObj();
                    // The body chosen above is getBizParamObj() when it is non-null, else
                    // getBizParams(). Unlike GET, an empty map object is still sent as the body.
                    fullRsp = WebUtils.doPostOrPut(method, urlSb.toString(), params,
                        getSystemParams(apiRequest), secretKeys, "UTF-8", connectTimeout,
                        readTimeout, apiRequest.checkSign(), encryptType, pubKey, needEncrypt
                                                                                  && apiNeedEncrypt,
                        apiNeedDetailResponse, apiSSLKey, proxy, apiRequest.autoRedirect());
                } else {
                    throw new UnsupportedOperationException("Unsupport request type:" + method);
                }
            } else {
                int connRequestTimeout;
                ApiHttpClient client;
                if (httpClient != null) {
                    // Same priority as in _executeRaw: the injected httpClient is used first, and
                    // otherwise the factory client built from clientConfig together with its
                    // timeout.
                    client = new HttpComponentsClient(httpClient);
                    connRequestTimeout = this.connRequestTimeout;
                } else {
                    client = HttpClientFactory.getHttpClient(clientConfig);
                    connRequestTimeout = clientConfig.getConnRequestTimeout();
                }
                if (SupportedRequestTypeEnum.GET.name().equals(method)
                    || SupportedRequestTypeEnum.DELETE.name().equals(method)) {
                    /** only the simple parameters are needed for get/delete. */
                    Map<String, String> textParams = getBizTextParam(apiRequest);
                    fullRsp = client.doGetOrDelete(method, urlSb.toString(), textParams,
                        getSystemParams(apiRequest), secretKeys, "UTF-8", connectTimeout,
                        connRequestTimeout, readTimeout, apiRequest.checkSign(),
                        apiNeedDetailResponse);
                    params = textParams;
                } else if (SupportedRequestTypeEnum.POST.name().equals(method)
                           || SupportedRequestTypeEnum.PUT.name().equals(method)) {
                    /** For post/put all the parameters are needed. */
                    params = null == apiRequest.getBizParamObj() ? apiRequest.getBizParams()
                        : apiRequest.getBizParamObj();
                    fullRsp = client.doPostOrPut(method, urlSb.toString(), params,
                        getSystemParams(apiRequest), secretKeys, "UTF-8", connectTimeout,
                        connRequestTimeout, readTimeout, apiRequest.checkSign(), encryptType,
                        pubKey, needEncrypt && apiNeedEncrypt, apiNeedDetailResponse);
                } else {
                    throw new UnsupportedOperationException("Unsupport request type:" + method);
                }
            }
            // Body, headers, status, the params sent and the URL are gathered into one map.
            // resultHandler reads only the first three.
            result.put("rsp", fullRsp.getBody());
            result.put("headers", fullRsp.getHeaders());
            result.put("responseCode", fullRsp.getResponseCode());
            result.put("params", params);
            result.put("url", urlSb.toString());

            return resultHandler(parser, result, fullRsp, apiNeedDetailResponse);
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Flattens biz params into a StringHashMap for the query. getBizParams() is used when
     * getBizParamObj() is null or an empty map; otherwise the object itself is used. Only Map
     * entries are copied, so any other object yields an empty map. A non-String key throws
     * ClassCastException, which _execute wraps in ApiException.
     */
    private <T extends ApiResponse> StringHashMap getBizTextParam(ApiRequest<T> request) {
        StringHashMap stringHashMap = new StringHashMap();
        Object appParam = checkGetBizParamObj(request) ? request.getBizParams() : request
            .getBizParamObj();
        if (appParam instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> bizParam = (Map<Object, Object>) appParam;
            for (Map.Entry<Object, Object> itemBizParam : bizParam.entrySet()) {
                stringHashMap.put((String) itemBizParam.getKey(), itemBizParam.getValue());
            }
        }
        return stringHashMap;
    }

    /**
     * Returns true when the param object is null or an empty Map, meaning getBizParams() should be
     * used. A failing size() call also counts as empty, and any non-Map object returns false.
     */
    private boolean checkGetBizParamObj(ApiRequest request) {
        Object bizParamObj = request.getBizParamObj();
        if (bizParamObj == null) {
            return true;
        }
        if (bizParamObj instanceof Map) {
            try {
                return ((Map) bizParamObj).size() == 0;
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes only the algorithm. Encryption still happens only while needEncrypt is true, which
     * this setter leaves unchanged.
     */
    public void setencryptType(EncryptEnum encryptType) {
        this.encryptType = encryptType;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    /**
     * Turning this on outside the encrypting constructor skips that constructor's checks, so
     * encryptType and pubKey then come only from their setters.
     */
    public void setNeedEncrypt(boolean needEncrypt) {
        this.needEncrypt = needEncrypt;
    }

    public void setNeedDetailResponse(boolean needDetailResponse) {
        this.needDetailResponse = needDetailResponse;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * A non-null client overrides clientConfig for all later calls. Setting null falls back to
     * clientConfig, or to WebUtils if that is also null.
     */
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Used only while httpClient is null, and passed to HttpClientFactory.getHttpClient on each
     * request.
     */
    public void setClientConfig(ApiClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * Affects only the injected httpClient path.
     */
    public void setConnRequestTimeout(int connRequestTimeout) {
        this.connRequestTimeout = connRequestTimeout;
    }

    /**
     * Turning this off drops both the X-Mosng-Client-IP header and the local address lookup from
     * every request.
     */
    public void setNeedOriginClientIp(boolean needOriginClientIp) {
        this.needOriginClientIp = needOriginClientIp;
    }

}
