/*
 * Pluggable HTTP transport with the same shape as WebUtils. Body requests (POST/PUT) take either
 * an object to serialize or a ready JSON string. Query requests (GET/DELETE) take a parameter map.
 * Unlike WebUtils, the methods take a connRequestTimeout and no SSL key, proxy or redirect flag.
 */
package com.alipay.sofa.gateway.api.internal.util.network;

import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptEnum;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 可替换的HTTP传输
 */
public interface ApiHttpClient {

    /**
     * Takes the body as an object. In WebUtils the same encryption arguments mean: needEncrypt
     * requires both pubKey and encryptType. When check is set and keys are given, the response
     * signature is checked.
     */
    HttpResponse doPostOrPut(String method, String url, Object params,
                             Map<String, String> headerParams, List<ApiSecretKey> apiSecretKeys,
                             String charset, int connectTimeout, int connRequestTimeout,
                             int readTimeout, boolean check, EncryptEnum encryptType,
                             String pubKey, boolean needEncrypt, boolean needDetailResponse)
                                                                                             throws IOException;

    /**
     * Variant for callers that already hold the serialized body text, so no serialization choice
     * by content type is involved.
     */
    HttpResponse doPostOrPut(String method, String url, String paramsJson,
                             Map<String, String> headerParams, List<ApiSecretKey> apiSecretKeys,
                             String charset, int connectTimeout, int connRequestTimeout,
                             int readTimeout, boolean check, EncryptEnum encryptType,
                             String pubKey, boolean needEncrypt, boolean needDetailResponse)
                                                                                             throws IOException;

    /**
     * Parameters belong in the URL and there is no body, so this variant has no encryption
     * arguments. The keys still sign the request.
     */
    HttpResponse doGetOrDelete(String method, String url, Map<String, String> params,
                               Map<String, String> headerParams,
                               List<ApiSecretKey> apiSecretKeys, String charset,
                               int connectTimeout, int connRequestTimeout, int readTimeout,
                               boolean check, boolean needDetailResponse) throws IOException;
}
