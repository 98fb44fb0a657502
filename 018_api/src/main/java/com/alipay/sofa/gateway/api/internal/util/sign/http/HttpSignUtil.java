/*
 * Produces and verifies HTTP signature headers for three carriers: servlet requests and responses,
 * HttpURLConnection, and raw method, path and header maps. Signing takes only the first key of the
 * list, builds a SignRequest and hands the resulting header map to HttpUtil to write. Verification
 * reads the signature header, flattens the headers to single values, and passes them to
 * SignUtil.checkSignInner along with the path, method and body. Response signing leaves path and
 * method empty, while request signing fills them in.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.http;

import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.internal.util.HttpMethodEnum;
import com.alipay.sofa.gateway.api.internal.util.StringUtils;
import com.alipay.sofa.gateway.api.internal.util.sign.SignUtil;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignRequest;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignResponse;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpSignUtil: Header签名相关工具
 *
 *   使用header + uri + body签名
 */

public class HttpSignUtil {

    /**
     * The lower-case name wins when its value is non-empty. Otherwise the "x-teldanix-Signature"
     * value is returned, which may itself be null or empty.
     */
    private static String getAuthorization(HttpServletRequest request) {
        String signatureLower = request.getHeader("x-teldanix-signature");
        String signatureUpper = request.getHeader("x-teldanix-Signature");
        return StringUtils.isEmpty(signatureLower) ? signatureUpper : signatureLower;
    }

    /**
     * Same rule as the servlet overload: the lower-case name is preferred when non-empty. On a
     * connection, getHeaderField reads the received response headers, so this overload serves
     * checking a signed response.
     */
    private static String getAuthorization(HttpURLConnection conn) {
        String signatureLower = conn.getHeaderField("x-teldanix-signature");
        String signatureUpper = conn.getHeaderField("x-teldanix-Signature");
        return StringUtils.isEmpty(signatureLower) ? signatureUpper : signatureLower;
    }

    /**
     * Lookups use exact keys on the flattened map, so only these two spellings match stored keys.
     */
    private static String getAuthorization(Map<String, String> headers) {
        String signatureLower = headers.get("x-teldanix-signature");
        String signatureUpper = headers.get("x-teldanix-Signature");
        return StringUtils.isEmpty(signatureLower) ? signatureUpper : signatureLower;
    }

    /**
     * Signs a server response. Path and method are empty strings and the flag is true, unlike in
     * requestSign. A null or zero-length body selects the variant without a body and passes null.
     * An empty key list makes get(0) throw IndexOutOfBoundsException.
     */
    public static void sign(HttpServletResponse response, byte[] body,
                            List<ApiSecretKey> apiSecretKeys) {
        //只使用第一对密钥签名
        ApiSecretKey apiSecretKey = apiSecretKeys.get(0);
        SignResponse<String, String> signResponse= null;
        if (body == null || body.length == 0) {
            signResponse = SignUtil.signWithUriDate(new SignRequest("",
                    "", null, apiSecretKey.getKeyId(), apiSecretKey.getSecretKey()),
                true);
        } else {
            signResponse = SignUtil.signWithUriBodyDate(
                new SignRequest("", "", body,
                    apiSecretKey.getKeyId(),
                    apiSecretKey.getSecretKey()),
                true);
        }
        //将签名后的请求头添加到http协议头部
        HttpUtil.putAll2Header(response, signResponse);
    }

    public static void sign(HttpURLConnection conn, byte[] body,
                            List<ApiSecretKey> apiSecretKeys) {
        // The path comes from the URL without its query string. The request method must already be
        // set on the connection before this call, because it decides which signing variant is
        // used.
        SignResponse<String, String> signResponse= requestSign(conn.getRequestMethod(), conn.getURL().getPath(), body, apiSecretKeys);
        //将签名后的请求头添加到http协议头部
        HttpUtil.putAll2Header(conn, signResponse);
    }

    public static SignResponse<String, String> requestSign(String method, String path, byte[] body,
                                                           List<ApiSecretKey> apiSecretKeys) {
        HttpMethodEnum httpMethodEnum = HttpMethodEnum.getByCode(method);
        ApiSecretKey apiSecretKey = apiSecretKeys.get(0);
        SignResponse<String, String> signResponse;
        // DELETE and GET are signed without the body, even when one is given, while POST and PUT
        // include it. Any other method throws UnsupportedOperationException. If getByCode returns
        // null, the switch itself throws NullPointerException.
        switch (httpMethodEnum) {
            case DELETE:
            case GET:
                signResponse = SignUtil.signWithUriDate(new SignRequest(path, method,
                    null, apiSecretKey.getKeyId(),
                    apiSecretKey.getSecretKey()), false);
                break;
            case POST:
            case PUT:
                signResponse = SignUtil.signWithUriBodyDate(new SignRequest(path,
                    method, body, apiSecretKey.getKeyId(), apiSecretKey.getSecretKey()), false);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return signResponse;
    }

    /**
     * Server-side check. getRequestURI keeps the context path and drops the query string. This
     * uses the checkSignInner overload without an explicit error code, while the two client-side
     * checks pass CLIENT_SIGN_CHECH_ERROR.
     */
    public static ApiSecretKey checkSign(HttpServletRequest request, byte[] body,
                                         List<ApiSecretKey> apiSecretKeys) {
        String authorization = getAuthorization(request);
        Map<String, String> headers = HttpUtil.getHeaders(request);
        String uri = request.getRequestURI();
        String method = request.getMethod();
        return SignUtil.checkSignInner(authorization, headers, uri, method, body, apiSecretKeys);
    }

    public static ApiSecretKey checkSign(HttpURLConnection conn, byte[] body,
                                         List<ApiSecretKey> apiSecretKeys) {
        String authorization = getAuthorization(conn);
        Map<String, String> headers = HttpUtil.getHeaders(conn);
        String uri = conn.getURL().getPath();
        String method = conn.getRequestMethod();
        return SignUtil.checkSignInner(authorization, headers, uri, method, body, apiSecretKeys,
            ApiErrorCode.CLIENT_SIGN_CHECH_ERROR);
    }

    public static ApiSecretKey checkSign(String method, String path, Map<String, List<String>> allHeaders, byte[] body,
                                         List<ApiSecretKey> apiSecretKeys) {
        // Headers are flattened first because the signature lookup only works on the single-valued
        // map.
        Map<String, String> headers = HttpUtil.getHeaders(allHeaders);
        String authorization = getAuthorization(headers);
        return SignUtil.checkSignInner(authorization, headers, path, method, body, apiSecretKeys,
            ApiErrorCode.CLIENT_SIGN_CHECH_ERROR);
    }
}
