/* Stand-in for the transaction coordinator's (com.alipay.dtx) message handler contract. */
package com.alipay.dtx.rpc.handler;

import com.alipay.dtx.rpc.message.Message;

import java.util.Map;

public interface MessageHandler {

    Object handleMessage(Map<String, String> remoteAddresses, Message message);
}
