/*
 * Answers every incoming message with a successful Response, ignoring both the remote addresses
 * and the message content.
 */
package com.alipay.sofa.dtx.mockserver;

import com.alipay.dtx.rpc.handler.MessageHandler;
import com.alipay.dtx.rpc.message.Message;
import com.alipay.dtx.rpc.message.response.Response;

import java.util.Map;

public class MockMessageHandler implements MessageHandler {

    public Object handleMessage(Map<String, String> remoteAddresses, Message message) {
        return new Response(true);
    }

}
