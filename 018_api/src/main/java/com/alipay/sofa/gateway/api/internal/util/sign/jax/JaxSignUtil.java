/*
 * JAX-RS counterpart of the servlet paths in HttpSignUtil. It signs response bodies with the first
 * key and writes the headers through JaxUtil. It checks incoming request signatures with
 * SignUtil.checkSignInner, using the overload without an explicit error code.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.jax;

import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.internal.util.StringUtils;
import com.alipay.sofa.gateway.api.internal.util.sign.SignUtil;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignRequest;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignResponse;

import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

/**
 * JaxSignUtil:
 * Jax-RS签名工具类
 *
 */
public class JaxSignUtil {

    /**
     * Prefers the lower-case header when its value is non-empty; otherwise it returns the
     * mixed-case one, which may be null.
     */
    private static String getAuthorization(ContainerRequestContext containerRequestContext) {
        String signatureLower = containerRequestContext
            .getHeaderString("x-teldanix-signature");
        String signatureUpper = containerRequestContext
            .getHeaderString("x-teldanix-Signature");
        return StringUtils.isEmpty(signatureLower) ? signatureUpper : signatureLower;
    }

    /**
     * Mirrors the servlet response signing: empty path and method, flag true, and a null body when
     * the body is null or empty. An empty key list throws IndexOutOfBoundsException from get(0).
     */
    public static void sign(ContainerResponseContext responseContext, byte[] body,
                            List<ApiSecretKey> apiSecretKeys) {
        ApiSecretKey apiSecretKey = apiSecretKeys.get(0);
        SignResponse<String, String> signResponse = null;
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
        JaxUtil.putAll2Header(responseContext, signResponse);
    }

    public static ApiSecretKey checkSign(ContainerRequestContext containerRequestContext,
                                         byte[] body, List<ApiSecretKey> apiSecretKeys) {
        String authorization = getAuthorization(containerRequestContext);
        Map<String, String> headers = JaxUtil.getHeaders(containerRequestContext);
        // UriInfo.getPath() gives the path relative to the application base URI, not the full
        // request URI used on the servlet side. The path fed to the check can therefore differ for
        // the same request.
        String uri = containerRequestContext.getUriInfo().getPath();
        String method = containerRequestContext.getMethod();
        return SignUtil.checkSignInner(authorization, headers, uri, method, body, apiSecretKeys);
    }

}
