/*
 * Thin static wrapper that delegates array parsing to fastjson's JSON.parseArray.
 */
package com.alipay.sofa.rpc.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * fastjson 解析工具
 */
public class FastJsonUtils {

    public static JSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }
}
