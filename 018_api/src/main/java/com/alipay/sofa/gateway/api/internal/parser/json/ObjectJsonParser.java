/*
 * Maps a JSON response body onto a given ApiResponse subclass with fastjson.
 */
package com.alipay.sofa.gateway.api.internal.parser.json;

import com.alibaba.fastjson.JSON;
import com.alipay.sofa.gateway.api.client.ResponseParser;
import com.alipay.sofa.gateway.api.domain.response.ApiResponse;
import com.alipay.sofa.gateway.api.exception.ApiException;

/**
 * 将JSON响应映射为响应类
 */
public class ObjectJsonParser<T extends ApiResponse> implements ResponseParser<T> {

    private Class<T> clazz;

    public ObjectJsonParser(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T parse(String rsp) throws ApiException {
        try {
            T t = JSON.parseObject(rsp, clazz);
            // When parsing yields null, for example for an empty body, the parser returns an empty
            // instance made by the no-arg constructor instead of null.
            return t != null ? t : clazz.newInstance();
        } catch (Exception e) {
            // Any parse or instantiation error reaches the caller as an ApiException that wraps
            // the cause.
            throw new ApiException(e);
        }
    }

    @Override
    public Class<T> getResponseClass() {
        return this.clazz;
    }
}
