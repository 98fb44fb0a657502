/*
 * Wraps a remoting AsyncContext so a handler can reply after its call returns. Each writeResponse
 * puts the given object into a new HSFResponse as its application response and sends it over that
 * same context.
 */
package com.alipay.sofa.rpc.elastic;

import com.alipay.remoting.AsyncContext;
import com.taobao.hsf.domain.HSFResponse;

public class ElasticAsyncWriter {
    private AsyncContext asyncContext;

    public ElasticAsyncWriter(AsyncContext asyncContext) {
        this.asyncContext = asyncContext;
    }

    public void writeResponse(Object responseObject) {
        HSFResponse hsfResponse = new HSFResponse();
        hsfResponse.setAppResponse(responseObject);
        asyncContext.sendResponse(hsfResponse);
    }

}
