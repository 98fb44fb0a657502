/*
 * Builds a response of the configured type by reflection and stores the raw response string
 * unparsed as its body.
 */
package com.alipay.sofa.gateway.api.internal.parser.json;

import com.alipay.sofa.gateway.api.client.ResponseParser;
import com.alipay.sofa.gateway.api.domain.response.ApiResponse;
import com.alipay.sofa.gateway.api.exception.ApiException;

/**
 * 返回字符串的处理
 *
 */
public class ObjectStringParser<T extends ApiResponse> implements ResponseParser<T> {

    private Class<T> clazz;

    public ObjectStringParser(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T parse(String rsp) throws ApiException {
        try {
            // newInstance needs an accessible no-argument constructor; a failure there or in
            // setBody is wrapped in ApiException.
            T t = clazz.newInstance();
            t.setBody(rsp);
            return t;
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    @Override
    public Class<T> getResponseClass() {
        return this.clazz;
    }
}
