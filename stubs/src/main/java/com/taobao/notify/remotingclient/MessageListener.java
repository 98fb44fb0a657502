/* Stand-in for the notify consumer callback. */
package com.taobao.notify.remotingclient;

import com.taobao.notify.message.Message;

public interface MessageListener {

    void receiveMessage(Message message, MessageStatus status);
}
