/*
 * Maps a service unique name to the dataId used for auth DRM lookups, choosing the appended suffix
 * from the request's protocol prop.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * 鉴权模块dataId转换
 */

public class AuthDrmDataIdUtils {

    private static final char   SPLIT_TAG   = ':';

    private static final String END_TAG     = "@DEFAULT";

    private static final String END_TAG_REST = "@rest";

    /**
     * 将服务唯一名转换为鉴权 DRM 的 dataId：
     * bolt 协议下只有一个冒号时，截取冒号前的部分；
     * 否则将冒号替换为 @，未以 @DEFAULT 或 @rest 结尾时追加协议后缀
     *
     * @param targetServiceUniqueName 源字符串
     * @param request 请求，用于读取协议
     * @return 转换后的 dataId
     */
    public String getBoltDrmDataId(String targetServiceUniqueName, SofaRequest request) {

        // Null or empty input is returned as is, and so is a name without a colon.
        if (StringUtils.isEmpty(targetServiceUniqueName)) {
            return targetServiceUniqueName;
        }

        int index = targetServiceUniqueName.indexOf(SPLIT_TAG);
        if (-1 == index) {
            return targetServiceUniqueName;
        }

        boolean isBolt = true;
        String endTag = END_TAG;
        // Any protocol other than rest, including a missing prop, is treated as bolt and gets
        // @DEFAULT.
        Object protocol = request.getRequestProp("protocol");
        if (protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
            isBolt = false;
            endTag = END_TAG_REST;
        }

        if (isBolt) {
            // 只有一个冒号时，截掉冒号及其后的部分
            if (index == targetServiceUniqueName.lastIndexOf(SPLIT_TAG)) {
                // Example: under bolt, com.foo.Svc:1.0 becomes com.foo.Svc.
                return targetServiceUniqueName.substring(0, index);
            }
        }

        // Either tag is accepted whatever the protocol, so a name ending in @DEFAULT keeps that
        // tag even for a rest request.
        if (targetServiceUniqueName.endsWith(END_TAG)  || targetServiceUniqueName.endsWith(END_TAG_REST)) {
            return targetServiceUniqueName.replaceAll(":", "@");
        }

        return targetServiceUniqueName.replaceAll(":", "@") + endTag;
    }
}
