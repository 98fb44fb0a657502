/*
 * Static wrappers over fastjson that turn objects into JSON text and back; the class cannot be
 * instantiated.
 */
package com.alipay.openmeta.utils;

import com.alipay.sofa.sofamq.com.shade.alibaba.fastjson.JSON;
import com.alipay.sofa.sofamq.com.shade.alibaba.fastjson.TypeReference;

/**
 * JSON bodies of the registry's REST API.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static String marshalToString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T unmarshalFromString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * The TypeReference form keeps generic arguments such as List<SchemaData>, which a Class
     * object loses to erasure.
     */
    public static <T> T unmarshalFromString(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }
}
