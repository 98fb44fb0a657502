/*
 * Servlet filter that, for selected requests, verifies the incoming signature against the buffered
 * request body, runs the rest of the chain with the request and response wrapped so their bodies
 * are held in memory, then signs the captured response body with the key that matched and copies
 * the bytes to the real response. checkSign must be set by setCheckSign or by init before doFilter
 * runs, because isNeedSign unboxes it. Secret keys come only from setApiSecretKeys.
 */
package com.alipay.sofa.gateway.api.filter.http;

import com.alipay.sofa.gateway.api.domain.ApiConstants;
import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.internal.util.ApiLogger;
import com.alipay.sofa.gateway.api.internal.util.StringUtils;
import com.alipay.sofa.gateway.api.internal.util.sign.http.HttpSignUtil;
import com.alipay.sofa.gateway.api.internal.util.sign.http.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 提供基于Servlet API的签名校验和签名拦截器。
 *
 */
public class ApiServletSignFilter implements Filter {

    private List<ApiSecretKey> apiSecretKeys;

    /**
     * 需要签名的URI正则；未设置时只处理带x-mosn-traceid头的请求。
     */
    private String  signUriRegex;

    private Boolean checkSign;

    public ApiServletSignFilter() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // Requests that are not selected pass through without wrapping, logging or signing.
        if (!isNeedSign((HttpServletRequest) request)) {
            chain.doFilter(request, response);
            return;
        }
        ApiLogger.info(buildRequestLog((HttpServletRequest) request));
        // 构造可重复读的request和response
        RepeatableReadHttpServletRequest multiReadRequest;
        RepeatableWriteHttpServletResponse responseWrapper;
        // The body is captured here so the signature check and the downstream handlers can both
        // read it.
        multiReadRequest = new RepeatableReadHttpServletRequest(
                (HttpServletRequest) request);
        responseWrapper = new RepeatableWriteHttpServletResponse(
                (HttpServletResponse) response);

        ApiSecretKey apiSecretKey;
        // The original request supplies the headers and the wrapper supplies the body bytes; the
        // key that matched is kept for signing the response. Any failure becomes a
        // RuntimeException, so the chain never runs for a request that fails the check.
        try {
            //校验签名
            apiSecretKey = HttpSignUtil.checkSign((HttpServletRequest) request,multiReadRequest.getContentAsBytes(), apiSecretKeys);
        } catch (Exception ex) {
            ApiLogger.error("SOFA Gateway 签名过滤器-签名校验异常, " + buildRequestLog((HttpServletRequest) request), ex);
            //如果校验签名抛出异常
            throw new RuntimeException(ex);
        }

        // Downstream output goes into the wrapper's buffer, not to the client.
        chain.doFilter(multiReadRequest, responseWrapper);

        try {
            //生成签名
            List<ApiSecretKey> matchKey = new ArrayList<ApiSecretKey>();
            matchKey.add(apiSecretKey);
            // Only the key matched during verification signs the response. The signature is added
            // to the original response before the body is copied, while the response may still
            // accept new headers.
            HttpSignUtil.sign((HttpServletResponse) response,
                    responseWrapper.getContentAsBytes(), matchKey);
        } catch (Exception ex) {
            ApiLogger.error("SOFA Gateway 签名过滤器-签名生成异常, " + buildRequestLog((HttpServletRequest) request), ex);
            throw new RuntimeException(ex);
        }

        // Relies on getContentAsBytes having been called during signing above, since that call
        // fills the bytes this method writes.
        responseWrapper.reWriteBytes2OriginResponse();

        ApiLogger.info(buildResponseLog((HttpServletRequest) request,
                (HttpServletResponse) response));

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A value already set by setCheckSign wins; otherwise the system property enables checking
        // only when it equals "true", ignoring case, and any other value or an absent property
        // disables it.
        if (null == checkSign) {
            String flag = System.getProperty(ApiConstants.CHECK_SIGN_FLAG);
            checkSign = "true".equalsIgnoreCase(flag);
        }
    }

    public void setApiSecretKeys(List<ApiSecretKey> apiSecretKeys) {
        this.apiSecretKeys = apiSecretKeys;
    }

    /**
     * Logs the URI and every request header as returned by HttpUtil.getHeaders.
     */
    private String buildRequestLog(HttpServletRequest request) {
        Map<String, String> headers = HttpUtil.getHeaders(request);
        String uri = request.getRequestURI();
        StringBuilder sb = new StringBuilder();
        sb.append("[SOFA Gateway 签名过滤器] ").append("uri:[").append(uri)
                .append("];");
        sb.append("request header:[").append(headers).append("];");
        return sb.toString();
    }

    private String buildResponseLog(HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> requestHeaders = HttpUtil.getHeaders(request);
        Map<String, String> responseHeaders = HttpUtil.getHeaders(response);
        String uri = request.getRequestURI();
        StringBuilder sb = new StringBuilder();
        sb.append("[SOFA Gateway 签名过滤器] ").append("uri:[").append(uri)
                .append("];");
        sb.append("request header:[").append(requestHeaders).append("];");
        sb.append("response header:[").append(responseHeaders).append("];");
        return sb.toString();
    }

    public void setSignUriRegex(String signUriRegex) {
        this.signUriRegex = signUriRegex;
    }

    private boolean isNeedSign(HttpServletRequest servletRequest) throws MalformedURLException {
        if (!checkSign) {
            return false;
        } else if (!StringUtils.isEmpty(signUriRegex)) {
            try {
                return servletRequest.getRequestURI().matches(signUriRegex)
                        || servletRequest.getHeader("x-mosn-traceid") != null
                        || servletRequest.getHeader("referer") != null
                        && new URL(servletRequest.getHeader("referer")).getPath().matches(signUriRegex);
            } catch (MalformedURLException e) {
                // Reached only when the earlier tests were false and the referer is not a valid
                // URL, which counts as not selected.
                return false;
            }
        } else {
            // Without a regex, only the x-mosn-traceid header selects a request.
            return servletRequest.getHeader("x-mosn-traceid") !=null;
        }
    }

    public Boolean getCheckSign() {
        return checkSign;
    }

    public void setCheckSign(Boolean checkSign) {
        this.checkSign = checkSign;
    }
}
