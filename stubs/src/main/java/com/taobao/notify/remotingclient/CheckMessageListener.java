/* Stand-in for the notify transaction check-back callback. */
package com.taobao.notify.remotingclient;

import com.taobao.notify.message.Message;

public interface CheckMessageListener {

    void receiveCheckMessage(Message message, MessageStatus status);
}
