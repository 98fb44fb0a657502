/*
 * Handles synchronous requests registered under the String class name by replying with a
 * successful Response, without reading the request or its context.
 */
package com.alipay.sofa.dtx.mockserver;

import com.alipay.dtx.rpc.message.response.Response;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.protocol.SyncUserProcessor;

public class MockStringSyncUserProcessor extends SyncUserProcessor {

    public Object handleRequest(BizContext bizCtx, Object request) throws Exception {

        return new Response(true);
    }

    public String interest() {
        return String.class.getName();
    }

}
