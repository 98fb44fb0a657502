/*
 * Resolves the actual value of a field for the current call. System fields are read from the tags
 * of the current tracer span, and custom fields from the request's properties.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.core.request.SofaRequest;

import java.util.Map;

/**
 * 获取请求参数的具体值
 */
public class RequestValueUtils {

    private static final String KEY_SOURCE_IP = "source.connection.ip";

    private static final String KEY_DEST_APP_ID = "destination.application.id";

    private static final String KEY_DEST_SERVICE_NAME = "destination.service.name";

    private static final String KEY_DEST_METHOD_NAME = "destination.method.name";

    /**
     * 根据字段信息，获取统一格式化的请求参数具体值
     * 仅支持格式化ip，应用服务等信息
     *
     * @param field   field 信息
     * @param request 请求
     * @return 字符串
     */
    public static String getSystemRequestValue(String field, SofaRequest request) {
        // Expects the thread's trace context to hold a current span; its tags are read before the
        // field name is checked, even for unknown fields.
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan tracerSpan = sofaTraceContext.getCurrentSpan();
        Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
        if (KEY_SOURCE_IP.equalsIgnoreCase(field)) {
            return tagsWithStr.get("remote.ip");
        } else if (KEY_DEST_APP_ID.equalsIgnoreCase(field)) {
            return tagsWithStr.get("local.app");
        } else if (KEY_DEST_SERVICE_NAME.equalsIgnoreCase(field)) {
            // The service name gets a suffix by protocol: a "rest" property in any case appends
            // @rest, and any other or missing value appends @DEFAULT, so service "a.B" over rest
            // gives "a.B@rest".
            Object protocol = request.getRequestProp("protocol");
            String protocolStr;
            if (protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
                protocolStr = DataIdUtils.END_TAG_REST;
            } else {
                protocolStr = DataIdUtils.END_TAG;
            }
            return tagsWithStr.get("service") + protocolStr;
        } else if (KEY_DEST_METHOD_NAME.equalsIgnoreCase(field)) {
            return tagsWithStr.get("method");
        }
        // Unknown field names yield an empty string, whereas getCustomRequestValue yields null for
        // a missing property.
        return "";
    }

    /**
     * 获取自定义属性的值，当前仅支持在请求上下文中找到的属性
     *
     * @param request 请求
     * @param field   自定义属性的key
     * @return 具体的值
     */
    public static String getCustomRequestValue(SofaRequest request, String field) {
        Object reqPro = request.getRequestProp(field);
        if (reqPro == null) {
            return null;
        }
        // Non-string properties are converted with String.valueOf, so an Integer 5 becomes "5".
        return String.valueOf(reqPro);
    }
}
